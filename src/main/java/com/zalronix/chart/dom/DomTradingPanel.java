/*
 * A JavaFX panel that shows a price ladder around the current bid and ask, with a button on each
 * level to place a pending order, a strip listing bid/ask by volume tier, and market Sell, Close
 * and Buy buttons. Quotes can arrive on any thread through updatePrices and are handed to the FX
 * thread, which stores the raw prices. recalcQuotes then applies the volume-dependent offsets from
 * MarketDataHub, rounds the result and redraws both the ladder and the tier strip. Resizing the
 * ladder area rebuilds the rows through updateLevelCount and rebuildLadder. Order buttons build a
 * field map, submit it through TradingIntegrationManager and retry once after 400 ms.
 */
package com.zalronix.chart.dom;

import com.zalronix.attach.OptionsDialog;
import com.zalronix.audio.MarketDataHub;
import com.zalronix.sound.SoundManager;
import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.controller.NewOrderDialogController;
import com.zalronix.i18n.TranslationManager;
import com.zalronix.ui.UiTranslator;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * DOM Trading Panel: a price ladder around bid/ask with pending-order buttons on each level,
 * a volume-tier info strip and market Sell / Buy controls.
 */
public class DomTradingPanel extends VBox {

    /**
     * Instrument settings replaced together by setInstrument; digits drives both priceFormat and
     * roundPrice, and tickSize sets the ladder step and the pip size used for SL/TP.
     */
    private String symbol;
    private int digits;
    private double tickSize;
    private double contractSize;
    
    // Current prices
    private double currentBid = 0;
    private double currentAsk = 0;
    private double rawBid = 0;   // السعر الخام من السيرفر (قبل إضافة فرق الفوليوم)
    private double rawAsk = 0;   // نفس الفكرة على جهة الآسك
    
    // شريط info الحجمي (يُخفى عند عدم وجود مستويات حجم)
    private VBox infoBox;
    
    // Previous prices
    private double lastBid = 0;
    private double lastAsk = 0;
    
    // Ladder configuration
    private static final int rowHeight = 21;
    private static final int minLevels = 3;
    /**
     * Number of rows above the ask and below the bid; they are always set equal, so the initial
     * ladder has 7 + 7 + 2 = 16 rows.
     */
    private int levelsAbove = 7;
    private int levelsBelow = 7;
    private static final int spinnerStep = 1;
    
    // UI Components
    private VBox ladderBox;
    private Spinner<Double> volumeSpinner;
    private Spinner<Integer> stopLossSpinner;
    private Spinner<Integer> takeProfitSpinner;
    private Button sellButton;
    private Button buyButton;
    private Button closeButton;

    
    // Price rows
    private LadderRow[] levelRows;
    
    /**
     * Rebuilt whenever digits changes, so every label and log line shows exactly digits decimals.
     */
    private DecimalFormat priceFormat;
    private Runnable closeAction;
    
    private static final double defaultHeight = 30.0;
    
    /**
     * The hub registration passes a PanelRefresher rather than this panel, so the hub holds no
     * strong reference that would keep a closed panel alive.
     */
    public DomTradingPanel(String symbol, int digits, double tickSize, double contractSize) {
        super(0);
        UiTranslator.setLeftToRight(this);
        this.symbol = symbol;
        this.digits = digits;
        this.tickSize = tickSize;
        this.contractSize = contractSize;
        this.priceFormat = buildPriceFormat(digits);
        // The refresher holds this panel weakly and unregisters itself once the panel is collected.
        MarketDataHub.register(new PanelRefresher(this));

        setStyle("-fx-background-color: #ffffff;");
        setMinWidth(300);
        setPrefWidth(320);
        setMinHeight(0);
        setMaxHeight(Double.MAX_VALUE);
        
        buildLayout();
    }

    /**
     * Builds a pattern with one "0" per decimal digit; for digits 5 it is "0.00000", which formats
     * 1.2345 as "1.23450".
     */
    private static DecimalFormat buildPriceFormat(int digits) {
        StringBuilder sb = new StringBuilder("0.");
        for (int i = 0; i < digits; i++) sb.append("0");
        return new DecimalFormat(sb.toString());
    }

    /**
     * Children are added top to bottom in the order tier strip, header, ladder, order panel. Only
     * the ladder grows vertically, so any spare height goes to it. The height listener is attached
     * after the first rebuild, and each later resize recomputes the number of levels.
     */
    private void buildLayout() {
        // 0. info بالحجم — مخفي افتراضياً، يظهر فقط عند وجود volumeTiers
        getChildren().add(buildInfoBox());

        // 1. Header
        getChildren().add(buildHeader());
        
        // 2. Ladder (قابل للتمديد عمودياً — يأخذ الفراغ المتبقي فوق لوحة الأوامر)
        ladderBox = new VBox(0);
        ladderBox.setStyle("-fx-background-color: white;");
        ladderBox.setMinHeight(0);
        ladderBox.setPrefHeight(150);
        VBox.setVgrow(ladderBox, Priority.ALWAYS);
        getChildren().add(ladderBox);
        
        // 3. Order Panel
        getChildren().add(buildOrderPanel());
        
        // 4. Populate ladder rows (initial)
        rebuildLadder();
        // 5. Auto-resize to fill space
        ladderBox.heightProperty().addListener((obs, old, newH) -> {
            updateLevelCount(newH.doubleValue());
        });
    }
    
    /**
     * Turns the available height into a level count per side. Two rows are kept for ask and bid,
     * and half of what remains goes to each side, with at least minLevels. Example: height 400
     * gives floor(400/21) = 19 rows, 17 after the two current rows, 8 per side and 18 rows in
     * total. Height 100 gives 4, then 2, then 1, which is raised to 3.
     */
    private void updateLevelCount(double height) {
        int maxRows = (int) Math.floor(height / rowHeight);
        int rows = maxRows - 2;
        int visibleRows = Math.max(minLevels, rows / 2);
        
        // Checking levelsAbove is enough because both sides always change together; an unchanged
        // count skips the costly rebuild.
        if (visibleRows == levelsAbove) return;
        
        levelsAbove = visibleRows;
        levelsBelow = visibleRows;
        rebuildLadder();
        
        // Fresh rows show placeholder text, so the last prices are drawn again right away instead
        // of waiting for the next quote.
        if (currentBid > 0 && currentAsk > 0) {
            updateLadder(currentBid, currentAsk);
        }
    }
    
    /**
     * Replaces every row object because a row's side and its background colour are fixed when it
     * is built. Indices 0..levelsAbove-1 lie above the ask, index levelsAbove is the ask, index
     * levelsAbove+1 is the bid, and the rest lie below the bid.
     */
    private void rebuildLadder() {
        int total = levelsAbove + levelsBelow + 2;
        levelRows = new LadderRow[total];
        ladderBox.getChildren().clear();
        
        for (int i = 0; i < total; i++) {
            boolean sellSide = i < levelsAbove;
            boolean current = i == levelsAbove || i == levelsAbove + 1;
            LadderRow row = new LadderRow(i, sellSide, current);
            levelRows[i] = row;
            ladderBox.getChildren().add(row.getRow());
        }
    }

    
    public void setOnCloseAction(Runnable action) {
        this.closeAction = action;
    }
    
    /**
     * Zeroing all four prices makes the market buttons and the level buttons ignore clicks, and
     * makes recalcQuotes skip the ladder until a quote for the new symbol arrives. The rows are
     * cleared to "--" on the FX thread.
     */
    public void setInstrument(String symbol, int digits, double tickSize, double contractSize) {
        this.symbol = symbol;
        this.digits = digits;
        this.tickSize = tickSize;
        this.contractSize = contractSize;
        this.priceFormat = buildPriceFormat(digits);
        this.currentBid = 0; this.currentAsk = 0; this.rawBid = 0; this.rawAsk = 0;
        Platform.runLater(() -> { if (levelRows != null) for (LadderRow r : levelRows) r.setLevel(0, false, false); });
    }
    
    /**
     * The price column (100) and the action column (80, two 30-wide labels with a gap of 3) use
     * the same widths as LadderRow, so the headings line up above the ladder columns.
     */
    private HBox buildHeader() {
        HBox header = new HBox();
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(8, 10, 8, 10));
        header.setStyle("-fx-background-color: #eef3f9; -fx-border-color: #e3e8ef; -fx-border-width: 0 0 1 0;");
        
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(8, 10, 8, 10));
        String headerStyle = "-fx-text-fill: #53657a; -fx-font-size: 11px; -fx-font-weight: bold;";
        
        Label priceLabel = new Label(TranslationManager.translate("Price"));
        priceLabel.setStyle(headerStyle);
        priceLabel.setPrefWidth(100);
        priceLabel.setAlignment(Pos.CENTER);
        
        Label sellHeader = new Label(TranslationManager.translate("Sell"));
        sellHeader.setStyle(headerStyle);
        sellHeader.setMinWidth(30);
        sellHeader.setPrefWidth(30);
        sellHeader.setAlignment(Pos.CENTER);
        
        Label buyHeader = new Label(TranslationManager.translate("Buy"));
        buyHeader.setStyle(headerStyle);
        buyHeader.setMinWidth(30);
        buyHeader.setPrefWidth(30);
        buyHeader.setAlignment(Pos.CENTER);
        
        HBox actionBox = new HBox(3, sellHeader, buyHeader);
        actionBox.setAlignment(Pos.CENTER);
        actionBox.setPrefWidth(80);
        
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        header.getChildren().addAll(priceLabel, spacer, actionBox);
        return header;
    }
    
    /**
     * Builds the SL / Volume / TP inputs and the Sell / Close / Buy row. The spinners are read
     * directly when an order is placed, so their values at click time are the ones sent.
     */
    private VBox buildOrderPanel() {
        VBox panel = new VBox(5);
        panel.setPadding(new Insets(8, 8, 8, 8));
        panel.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef transparent transparent transparent; -fx-border-width: 1 0 0 0;");

        HBox settingsRow = new HBox(5);
        settingsRow.setAlignment(Pos.CENTER);

        Label slLabel = new Label(TranslationManager.translate("SL (pips)"));
        slLabel.getStyleClass().add("bs-k");
        // SL and TP are whole pips from 0 to 9999, and 0 means no stop-loss or take-profit is set.
        stopLossSpinner = new Spinner<>(0, 9999, 0, 1);
        stopLossSpinner.setEditable(true);
        stopLossSpinner.setPrefHeight(24);
        stopLossSpinner.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(stopLossSpinner, Priority.ALWAYS);

        double lastVolume = 1.0;
        // The volume last remembered by the order dialog is the starting value; if that lookup
        // throws, the spinner starts at 1.0.
        try { lastVolume = NewOrderDialogController.getLastOrderVolume(); } catch (Throwable ignored) {}
        volumeSpinner = new Spinner<>(0.01, 100.0, lastVolume, 0.01);
        volumeSpinner.getValueFactory().setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double val) {
                if (val == null) return "";
                return String.format(Locale.US, "%.2f", val);
            }
            @Override
            public Double fromString(String str) {
                // Accepts a comma as the decimal separator, so "0,5" becomes 0.5. Unparseable text
                // returns the current value, so the field reverts to its last good value.
                try {
                    String cleaned = str.trim().replace(',', '.');
                    return Double.parseDouble(cleaned);
                } catch (Exception e) {
                    return volumeSpinner.getValue();
                }
            }
        });
        volumeSpinner.setEditable(true);
        volumeSpinner.setPrefHeight(24);
        volumeSpinner.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(volumeSpinner, Priority.ALWAYS);
        // Volume picks the offset tier, so every change re-prices the ladder and re-marks the
        // active row in the tier strip. Only positive values are saved as the remembered volume.
        volumeSpinner.valueProperty().addListener((obs, old, val) -> {
            recalcQuotes();
            if (val != null && val > 0) {
                try { NewOrderDialogController.saveLastOrderVolume(val); } catch (Throwable ignored) {}
            }
        });

        takeProfitSpinner = new Spinner<>(0, 9999, 0, 1);
        takeProfitSpinner.setEditable(true);
        takeProfitSpinner.setPrefHeight(24);
        takeProfitSpinner.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(takeProfitSpinner, Priority.ALWAYS);

        Label tpLabel = new Label(TranslationManager.translate("TP (pips)"));
        tpLabel.getStyleClass().add("bs-k");

        Label volumeLabel = new Label(TranslationManager.translate("Volume"));
        volumeLabel.getStyleClass().add("bs-k");

        settingsRow.getChildren().addAll(
                labeled(slLabel, stopLossSpinner),
                labeled(volumeLabel, volumeSpinner),
                labeled(tpLabel, takeProfitSpinner));

        HBox tradeRow = new HBox(3);
        tradeRow.setAlignment(Pos.CENTER);

        sellButton = new Button("Sell");
        sellButton.setPrefHeight(26);
        sellButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(sellButton, Priority.ALWAYS);
        sellButton.getStyleClass().addAll("bs-btn-red", "bs-btn-xs");
        sellButton.setOnAction(e -> sellAtMarket());

        closeButton = new Button("Close");
        closeButton.setPrefHeight(26);
        closeButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(closeButton, Priority.ALWAYS);
        closeButton.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        // Close only runs the action given to setOnCloseAction; with none set the button does
        // nothing.
        closeButton.setOnAction(e -> { if (closeAction != null) closeAction.run(); });

        buyButton = new Button("Buy");
        buyButton.setPrefHeight(26);
        buyButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(buyButton, Priority.ALWAYS);
        buyButton.getStyleClass().addAll("bs-btn-primary", "bs-btn-xs");
        buyButton.setOnAction(e -> buyAtMarket());

        tradeRow.getChildren().addAll(sellButton, closeButton, buyButton);

        panel.getChildren().addAll(settingsRow, tradeRow);
        return panel;
    }

    private static VBox labeled(Label label, Node field) {
        label.setMaxWidth(Double.MAX_VALUE);
        VBox box = new VBox(2, label, field);
        box.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(box, Priority.ALWAYS);
        return box;
    }

    public void updatePrices(double bid, double ask) {
        // This may be called from any thread. Fields are only touched on the FX thread. lastBid
        // and lastAsk keep the previously displayed prices, with the offset applied, rather than
        // the raw ones. A quote queued before an instrument change belongs to the old instrument.
        final String quoteSymbol = symbol;
        Platform.runLater(() -> {
            // The symbol is captured when the quote is queued. If setInstrument switches, say,
            // from EURUSD to GBPUSD before this runs, the EURUSD quote is dropped and never
            // reaches GBPUSD's prices.
            if (!java.util.Objects.equals(quoteSymbol, symbol)) return;
            lastBid = currentBid;
            lastAsk = currentAsk;
            this.rawBid = bid;
            this.rawAsk = ask;
            recalcQuotes();
        });
    }

    /**
     * Must run on the FX thread because it edits the scene graph; every caller reaches it through
     * Platform.runLater or an FX event.
     */
    private void recalcQuotes() {
        // With no raw quote, the ladder keeps its current text and only the tier strip is
        // refreshed, which then hides itself.
        if (rawBid <= 0 || rawAsk <= 0) { refreshInfoBox(); return; }
        double vol = (volumeSpinner != null && volumeSpinner.getValue() != null) ? volumeSpinner.getValue() : 0.0;
        // offs[0] is subtracted from the bid and offs[1] added to the ask, so the spread only
        // widens. Example with digits 5: raw bid 1.10000 and offs[0] 0.00005 give a displayed bid
        // of 1.09995.
        double[] offs = MarketDataHub.spreadFor(symbol, vol);
        currentBid = roundPrice(rawBid - offs[0]);
        currentAsk = roundPrice(rawAsk + offs[1]);
        updateLadder(currentBid, currentAsk);
        refreshInfoBox();
    }

    /**
     * Rounds half up at digits decimals: with digits 5, 1.234567 becomes 123456.7, then 123457,
     * then 1.23457. This keeps ladder steps built from these prices on the instrument grid.
     */
    private double roundPrice(double p) {
        double scale = Math.pow(10, digits);
        return Math.round(p * scale) / scale;
    }

    /**
     * The strip starts hidden and unmanaged so it takes no layout space until refreshInfoBox has
     * tiers to show.
     */
    private VBox buildInfoBox() {
        infoBox = new VBox(0);
        infoBox.setStyle("-fx-background-color: #f7f9fc; -fx-border-color: #e3e8ef; -fx-border-width: 0 0 1 0;");
        infoBox.setVisible(false);
        infoBox.setManaged(false);
        return infoBox;
    }

    /**
     * Rebuilds the whole strip from MarketDataHub on every call, so changed tiers show up on the
     * next recalculation. Tier prices are computed from the raw quote, not from the displayed one.
     */
    private void refreshInfoBox() {
        if (infoBox == null) return;
        List<MarketDataHub.VolumeTier> tiers = MarketDataHub.volumeTiers(symbol);
        // With no tiers or no quote the strip is emptied and both hidden and unmanaged, so the
        // ladder takes back its height.
        if (tiers.isEmpty() || rawBid <= 0 || rawAsk <= 0) {
            infoBox.getChildren().clear();
            infoBox.setVisible(false);
            infoBox.setManaged(false);
            return;
        }
        double curVol = (volumeSpinner != null && volumeSpinner.getValue() != null) ? volumeSpinner.getValue() : 0.0;
        infoBox.getChildren().clear();
        
        // Header row
        infoBox.getChildren().add(createInfoRow(TranslationManager.translate("Volume"), TranslationManager.translate("Bid"), TranslationManager.translate("Ask"),
            "-fx-text-fill: #53657a; -fx-font-size: 10.5px; -fx-font-weight: bold;", false));
        
        // إذا كان أول tier عند threshold > 0.01، نضيف صف "بحجم أقل"
        if (tiers.get(0).threshold() > 0.010000001) {
            // A first threshold above the 0.01 minimum volume leaves a band below it with no tier.
            // That band is shown as "< threshold" with the raw prices and is active when the
            // current volume is below it; 1e-9 absorbs floating-point error in spinner values.
            boolean active = curVol < tiers.get(0).threshold() - 1e-9;
            addInfoRow(infoBox, "< " + formatVolume(tiers.get(0).threshold()),
                rawBid, rawAsk, active);
        }
        
        // صفوف الحجم — tier واحد يعمل
        for (int i = 0; i < tiers.size(); i++) {
            MarketDataHub.VolumeTier t = tiers.get(i);
            // Tiers are read in list order, and each one covers [its threshold, next threshold),
            // with the last one open-ended. Example with tiers 1.00 and 5.00 at volume 2.50: "<
            // 1.00" is inactive, "1.00+" is active and "5.00+" is inactive.
            double nextThresh = (i + 1 < tiers.size()) ? tiers.get(i + 1).threshold() : Double.MAX_VALUE;
            boolean active = curVol + 1e-9 >= t.threshold() && curVol < nextThresh - 1e-9;
            double bid = roundPrice(rawBid - t.bidOffset());
            double ask = roundPrice(rawAsk + t.askOffset());
            addInfoRow(infoBox, formatVolume(t.threshold()) + "+", bid, ask, active);
        }
        
        infoBox.setVisible(true);
        infoBox.setManaged(true);
    }

    /**
     * Colours the bid column red and the ask column blue by child index, which relies on
     * createInfoRow adding the labels in volume, bid, ask order.
     */
    private void addInfoRow(VBox parent, String volStr, double bid, double ask, boolean active) {
        String style = "-fx-font-family: Consolas; -fx-font-size: 11.5px;" +
            (active ? " -fx-font-weight: bold;" : "");
        HBox row = createInfoRow(volStr, priceFormat.format(bid), priceFormat.format(ask), style, active);
        ((Label) row.getChildren().get(1)).setTextFill(Color.web("#DC143C"));
        ((Label) row.getChildren().get(2)).setTextFill(Color.web("#4169E1"));
        parent.getChildren().add(row);
    }

    /**
     * The active row gets a tinted background, and the header passes false so it is never
     * highlighted. Only the first column has a fixed preferred width, and the two price columns
     * share the remaining space.
     */
    private static HBox createInfoRow(String col1, String col2, String col3, String style, boolean active) {
        HBox row = new HBox(0); row.setAlignment(Pos.CENTER_LEFT); row.setPadding(new Insets(2, 10, 2, 10));
        if (active) row.setStyle("-fx-background-color: #e6efff;");
        Label l1 = new Label(col1); Label l2 = new Label(col2); Label l3 = new Label(col3);
        for (Label l : new Label[]{l1, l2, l3}) { l.setStyle(style); l.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(l, Priority.ALWAYS); }
        l1.setPrefWidth(90); l2.setAlignment(Pos.CENTER); l3.setAlignment(Pos.CENTER);
        row.getChildren().addAll(l1, l2, l3);
        return row;
    }

    private static String formatVolume(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    /**
     * Above the ask, row i is priced ask + (levelsAbove − i) ticks. Below the bid, row
     * levelsAbove+2+i is priced bid − (i+1) ticks. Example with levelsAbove 7, tick 0.00001 and
     * ask 1.10010: row 0 shows 1.10017, row 6 shows 1.10011, row 7 shows the ask and row 8 the
     * bid.
     */
    private void updateLadder(double bid, double ask) {
        double step = tickSize * 1;
        if (levelRows == null) return;
        for (int i = 0; i < levelsAbove; i++) {
            int levelFromAsk = levelsAbove - i;
            levelRows[i].setLevel(ask + (levelFromAsk * step), false, false);
        }
        levelRows[levelsAbove].setLevel(ask, false, true);
        levelRows[levelsAbove + 1].setLevel(bid, true, false);
        for (int i = 0; i < levelsBelow; i++) {
            levelRows[levelsAbove + 2 + i].setLevel(bid - ((i + 1) * step), false, false);
        }
    }
    
    /**
     * One pip is taken as 10 ticks. Example with tickSize 0.00001 and a Buy Limit at 1.10000: 20
     * SL pips give SL 1.09980 and 30 TP pips give TP 1.10030. Sell types mirror this around the
     * price, and 0 pips leaves the field at 0.
     */
    private void placePendingFromLevel(String orderType, double price) {
        double volume = volumeSpinner.getValue();
        int slPips = stopLossSpinner.getValue();
        int tpPips = takeProfitSpinner.getValue();
        
        double sl = 0, tp = 0;
        
        if (orderType.contains("Buy")) {
            if (slPips > 0) sl = price - (slPips * tickSize * 10);
            if (tpPips > 0) tp = price + (tpPips * tickSize * 10);
        } else {
            if (slPips > 0) sl = price + (slPips * tickSize * 10);
            if (tpPips > 0) tp = price - (tpPips * tickSize * 10);
        }
        
        placePendingOrder(orderType, symbol, volume, price, sl, tp);
    }
    

    /**
     * Sells at the displayed (offset) bid, with SL above and TP below it, using the same
     * 10-ticks-per-pip rule as pending orders.
     */
    private void sellAtMarket() {
        if (currentBid <= 0) return;
        double volume = volumeSpinner.getValue();
        int slPips = stopLossSpinner.getValue();
        int tpPips = takeProfitSpinner.getValue();
        double sl = 0, tp = 0;
        if (slPips > 0) sl = currentBid + (slPips * tickSize * 10);
        if (tpPips > 0) tp = currentBid - (tpPips * tickSize * 10);
        System.out.println("🔴 DOM SELL: " + symbol + " Vol=" + volume + " Price=" + currentBid);
        sendMarketOrder("SELL", symbol, volume, currentBid, sl, tp);
    }

    /**
     * Buys at the displayed ask, with SL below and TP above it.
     */
    private void buyAtMarket() {
        if (currentAsk <= 0) return;
        double volume = volumeSpinner.getValue();
        int slPips = stopLossSpinner.getValue();
        int tpPips = takeProfitSpinner.getValue();
        double sl = 0, tp = 0;
        if (slPips > 0) sl = currentAsk - (slPips * tickSize * 10);
        if (tpPips > 0) tp = currentAsk + (tpPips * tickSize * 10);
        System.out.println("🟢 DOM BUY: " + symbol + " Vol=" + volume + " Price=" + currentAsk);
        sendMarketOrder("BUY", symbol, volume, currentAsk, sl, tp);
    }

    /**
     * Sends a market order whose side and type are both the upper-cased side, together with the
     * deviation from OptionsDialog. On success it plays a sound and flashes the matching button.
     * On failure it waits 400 ms on the FX timeline and retries once with the same map, so the
     * same orderId is sent again, and it reports an error only if the retry also fails.
     */
    private void sendMarketOrder(String side, String symbol, double volume, double price, double sl, double tp) {
        try {
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            if (manager == null) { showError("Not connected to Broker Admin"); return; }
            String orderId = String.valueOf(System.currentTimeMillis());
            Map<String, Object> orderData = new HashMap<>();
            orderData.put("orderId", orderId);
            orderData.put("symbol", symbol);
            orderData.put("side", side.toUpperCase());
            orderData.put("type", side.toUpperCase());
            orderData.put("orderType", "MARKET");
            orderData.put("deviation", OptionsDialog.getDeviationPips());
            orderData.put("volume", volume);
            orderData.put("price", price);
            orderData.put("stopLoss", sl);
            orderData.put("takeProfit", tp);
            orderData.put("comment", "DOM Trade");
            orderData.put("timestamp", System.currentTimeMillis());
            // sendOrder turns exceptions from submit into false, so a throwing submit takes the
            // retry path rather than the catch below. The catch handles failures before sending,
            // such as the instance lookup.
            if (sendOrder(manager, orderData)) {
                SoundManager.getInstance().playOk();
                flashButton(side.equals("SELL") ? sellButton : buyButton);
            } else {
                // Retry once after 400ms before reporting failure
                System.err.println("⚠️ V128: DOM " + side + " send failed — retrying in 400ms");
                new Timeline(new KeyFrame(Duration.millis(400), ev -> {
                    if (sendOrder(manager, orderData)) {
                        SoundManager.getInstance().playOk();
                        flashButton(side.equals("SELL") ? sellButton : buyButton);
                        System.out.println("✅ V128: DOM " + side + " sent on retry");
                    } else {
                        SoundManager.getInstance().playTimeout();
                        showError("Order NOT sent — connection to server unavailable. Try again.");
                    }
                })).play();
            }
        } catch (Exception e) {
            System.err.println("DOM Trade error: " + e.getMessage());
            SoundManager.getInstance().playTimeout();
            showError("Trade execution failed");
        }
    }

    /**
     * Returns false for a missing manager or any exception from submit, so callers only need to
     * check the boolean.
     */
    private boolean sendOrder(TradingIntegrationManager manager, Map<String, Object> orderData) {
        try {
            if (manager == null) return false;
            return manager.submit(orderData);
        } catch (Exception e) {
            System.err.println("V111 send error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Same flow as a market order, but orderType carries the pending label, for example "Sell
     * Limit". The side is BUY if that label contains "Buy" and SELL otherwise. A success plays a
     * sound but does not flash a button.
     */
    private void placePendingOrder(String type, String symbol, double volume, double price, double sl, double tp) {
        try {
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            if (manager == null) { showError("Not connected to Broker Admin"); return; }

            String orderId = String.valueOf(System.currentTimeMillis());
            String side = type.contains("Buy") ? "BUY" : "SELL";

            Map<String, Object> orderData = new HashMap<>();
            orderData.put("orderId", orderId);
            orderData.put("symbol", symbol);
            orderData.put("side", side);
            orderData.put("type", side);
            orderData.put("orderType", type);
            orderData.put("volume", volume);
            orderData.put("price", price);
            orderData.put("stopLoss", sl);
            orderData.put("takeProfit", tp);
            orderData.put("comment", "DOM Pending");
            orderData.put("timestamp", System.currentTimeMillis());

            if (sendOrder(manager, orderData)) {
                SoundManager.getInstance().playOk();
                System.out.println("✅ Pending order placed: " + type + " at " + priceFormat.format(price));
            } else {
                // Retry once after 400ms before reporting failure
                System.err.println("⚠️ V128: DOM pending send failed — retrying in 400ms");
                new Timeline(new KeyFrame(Duration.millis(400), ev -> {
                    if (sendOrder(manager, orderData)) {
                        SoundManager.getInstance().playOk();
                        System.out.println("✅ V128: Pending order placed on retry: " + type);
                    } else {
                        SoundManager.getInstance().playTimeout();
                        showError("Pending order NOT sent — connection to server unavailable. Try again.");
                    }
                })).play();
            }
        } catch (Exception e) {
            System.err.println("DOM Pending order error: " + e.getMessage());
            SoundManager.getInstance().playTimeout();
            showError("Pending order failed");
        }
    }
    
    /**
     * The original style is kept in the button's properties. A second flash within 300 ms finds
     * the stored original instead of the green flash style, so it restores the real look rather
     * than leaving the button green.
     */
    private void flashButton(Button button) {
        String originalStyle = (String) button.getProperties().getOrDefault("flashOriginalStyle", button.getStyle());
        button.getProperties().put("flashOriginalStyle", originalStyle);
        button.setStyle("-fx-background-color: #32CD32; -fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 12px;");
        new Timeline(new KeyFrame(Duration.millis(300), e -> {
            button.setStyle(originalStyle);
            button.getProperties().remove("flashOriginalStyle");
        })).play();
    }
    
    /**
     * Wrapped in runLater so it can be called from any thread, including the timeline retry
     * callbacks.
     */
    private void showError(String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(
                Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    /**
     * One ladder line holding a price label and, except on the ask and bid rows, a sell and a buy
     * button. Its price field is whatever setLevel last received, and the buttons act on that
     * value.
     */
    private class LadderRow {
        private HBox rowBox;
        private Label priceLabel;
        private Button sellLevelButton;
        private Button buyLevelButton;
        private int index;
        private boolean sellSide;
        private boolean current;
        private double price = 0.0;
        
        public LadderRow(int index, boolean sellSide, boolean current) {
            this.index = index;
            this.sellSide = sellSide;
            this.current = current;
            buildRow();
        }
        
        private void buildRow() {
            rowBox = new HBox(5);
            rowBox.setAlignment(Pos.CENTER);
            rowBox.setPadding(new Insets(2, 10, 2, 10));
            rowBox.setPrefHeight(rowHeight);
            rowBox.setMinHeight(rowHeight);
            
            String bgColor;
            // The ask and bid rows are white, rows above the ask are pink and rows below the bid
            // are light blue.
            if (current) bgColor = "#FFFFFF";
            else if (sellSide) bgColor = "#FFE4E4";
            else bgColor = "#E4E4FF";
            
            rowBox.setStyle("-fx-background-color: " + bgColor + "; -fx-border-color: #E0E0E0; -fx-border-width: 0 0 1 0;");
            
            priceLabel = new Label("0.00000");
            priceLabel.setFont(Font.font("Consolas", 12));
            priceLabel.setPrefWidth(100);
            priceLabel.setAlignment(Pos.CENTER);
            
            HBox actionBox = new HBox(3);
            actionBox.setAlignment(Pos.CENTER);
            actionBox.setPrefWidth(80);
            
            // The two current rows get no order buttons, so pending orders can only be placed
            // above the ask or below the bid.
            if (!current) {
                String nullBtnStyle = "-fx-background-color: transparent; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;";
                String hoverRedStyle = "-fx-background-color: #FFE0E0; -fx-text-fill: #DC143C; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;";
                String hoverBlueStyle = "-fx-background-color: #E0E0FF; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;";
                
                sellLevelButton = new Button("▼");
                sellLevelButton.setStyle(nullBtnStyle);
                sellLevelButton.setOnMouseEntered(e -> sellLevelButton.setStyle(hoverRedStyle));
                sellLevelButton.setOnMouseExited(e -> sellLevelButton.setStyle(nullBtnStyle));
                sellLevelButton.setOnAction(e -> sellAtLevel());
                
                buyLevelButton = new Button("▲");
                buyLevelButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;");
                buyLevelButton.setOnMouseEntered(e -> buyLevelButton.setStyle(hoverBlueStyle));
                buyLevelButton.setOnMouseExited(e -> buyLevelButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #4169E1; -fx-font-size: 10px; -fx-padding: 2 6; -fx-cursor: hand;"));
                buyLevelButton.setOnAction(e -> buyAtLevel());
                
                sellLevelButton.setMinWidth(30);
                sellLevelButton.setPrefWidth(30);
                buyLevelButton.setMinWidth(30);
                buyLevelButton.setPrefWidth(30);
                
                actionBox.getChildren().addAll(sellLevelButton, buyLevelButton);
            }
            
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            
            rowBox.getChildren().addAll(priceLabel, spacer, actionBox);
        }
        
        private void sellAtLevel() {
            if (price <= 0) return;
            // Above the ask a sell is a Sell Limit, while below the bid it is a Sell Stop. A price
            // of 0, as after setInstrument, ignores the click.
            String orderType = sellSide ? "Sell Limit" : "Sell Stop";
            System.out.println("📊 DOM: " + orderType + " at " + priceFormat.format(price));
            placePendingFromLevel(orderType, price);
        }
        
        private void buyAtLevel() {
            if (price <= 0) return;
            // Above the ask a buy is a Buy Stop, while below the bid it is a Buy Limit.
            String orderType = sellSide ? "Buy Stop" : "Buy Limit";
            System.out.println("📊 DOM: " + orderType + " at " + priceFormat.format(price));
            placePendingFromLevel(orderType, price);
        }
        
        /**
         * Non-positive prices show "--". The isBid and isAsk flags only change colour and weight:
         * red bold for bid, blue bold for ask, and black normal for all other rows.
         */
        public void setLevel(double price, boolean isBid, boolean isAsk) {
            this.price = price;
            priceLabel.setText(price > 0 ? priceFormat.format(price) : "--");
            if (isBid) {
                priceLabel.setTextFill(Color.web("#DC143C"));
                priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
            } else if (isAsk) {
                priceLabel.setTextFill(Color.web("#4169E1"));
                priceLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 12));
            } else {
                priceLabel.setTextFill(Color.BLACK);
                priceLabel.setFont(Font.font("Consolas", FontWeight.NORMAL, 12));
            }
        }
        
        public HBox getRow() { return rowBox; }
    }
    
    /**
     * Returns a fixed description for six known symbols, the symbol itself for any other, and an
     * empty string when no symbol is set.
     */
    public String getSymbolDescription() {
        if (symbol == null) return "";
        if (symbol.equals("EURUSD")) return "Euro vs US Dollar";
        if (symbol.equals("GBPUSD")) return "Pound Sterling vs US Dollar";
        if (symbol.equals("USDJPY")) return "US Dollar vs Yen";
        if (symbol.equals("USDCHF")) return "US Dollar vs Swiss Franc";
        if (symbol.equals("XAUUSD")) return "Gold Spot";
        if (symbol.equals("XAGUSD")) return "Silver Spot";
        return symbol;
    }
    
    public String getSymbol() { return symbol; }
    public double getCurrentBid() { return currentBid; }
    public double getCurrentAsk() { return currentAsk; }

    /**
     * Refreshes the panel's quotes on the FX thread. Holds the panel weakly and
     * unregisters itself from MarketDataHub once the panel has been collected.
     */
    private static final class PanelRefresher implements Runnable {
        private final WeakReference<DomTradingPanel> panelRef;

        PanelRefresher(DomTradingPanel panel) {
            this.panelRef = new WeakReference<>(panel);
        }

        /**
         * May be called by the hub on any thread. It posts recalcQuotes to the FX thread, so the
         * current hub offsets and tiers are applied to the last raw quote even without a new
         * price. Once the panel has been garbage-collected, the refresher unregisters itself
         * instead.
         */
        @Override
        public void run() {
            DomTradingPanel p = panelRef.get();
            if (p == null) {
                // Panel was collected — stop receiving refreshes.
                MarketDataHub.unregister(this);
                return;
            }
            Platform.runLater(p::recalcQuotes);
        }
    }
}
