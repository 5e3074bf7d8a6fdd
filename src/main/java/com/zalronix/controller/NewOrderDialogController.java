package com.zalronix.controller;

import com.zalronix.chart.dom.DomTradingPanel;
import com.zalronix.sound.SoundManager;
import com.zalronix.chart.connection.TradingIntegrationManager;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * NewOrderDialogController
 *
 * Controller of the new-order dialog: market BUY / SELL orders, pending
 * Limit / Stop orders and the modify/delete form for an existing pending order.
 * Orders are sent through TradingIntegrationManager; the dialog closes once
 * the order has been handed off.
 *
 * Optional side panels show a live tick chart (bid + ask lines) and a DOM
 * ladder for the selected symbol.
 */
public class NewOrderDialogController implements Initializable {

    @FXML private ComboBox<String> symbolComboBox;

    @FXML private ToggleButton typeMarketBtn;
    @FXML private ToggleButton typeLimitBtn;
    @FXML private ToggleButton typeStopBtn;

    @FXML private ToggleButton tickChartToggle;
    @FXML private ToggleButton domToggle;
    @FXML private Spinner<Double> volumeSpinner;
    @FXML private Spinner<Double> stopLossSpinner;
    @FXML private Spinner<Double> takeProfitSpinner;
    @FXML private TextField commentField;

    @FXML private Label priceLabel;
    @FXML private Label executionHint;
    @FXML private Label tickChartStatus;

    @FXML private Button buyButton;
    @FXML private Button sellButton;
    @FXML private Button pendingSellButton;
    @FXML private Button pendingBuyButton;

    @FXML private VBox leftTickPane;
    @FXML private VBox domPane;
    @FXML private HBox marketButtonsRow;
    @FXML private HBox pendingButtonRow;
    @FXML private Spinner<Double> pendingPriceSpinner;
    @FXML private Label priceLabelField;
    @FXML private Canvas tickChartCanvas;

    // Header band; its measured height is added to the fixed body height in resizeToContent().
    @FXML private HBox headerBand;
    @FXML private Label headerEyebrow;
    @FXML private Label headerTitle;

    // Fill-policy line, shown for market orders only (see toggleForOrderType).
    @FXML private Label fillPolicyLabel;
    @FXML private Label fillPolicyValue;

    private Dialog<ButtonType> dialogReference;

    private String currentSymbol = "EURUSD";
    private String currentAccount = "";
    private Long currentBrokerId = 2L;
    private Long currentAccountId = 101L;

    // Tenant stamped into the order payload; nullable.
    private Long currentTenantId = null;

    // ── Live tick-chart state, fed via MarketWatchAreaController.PriceUpdateListener ──
    private static final int MAX_TICKS = 120; // sliding window of ticks kept for the live chart
    private final java.util.List<Double> bidSeries = new java.util.ArrayList<>();
    private final java.util.List<Double> askSeries = new java.util.ArrayList<>();
    private final java.util.List<Long> timeSeries = new java.util.ArrayList<>();
    private double currentBid = 0.0; // volume-tiered bid
    // Raw market bid/ask, before computeTieredPrices(); the DOM ladder is fed from these.
    private double rawBid = 0.0;
    private double rawAsk = 0.0;
    private double currentAsk = 0.0; // volume-tiered ask
    private boolean isClosing = false;
    private AnimationTimer priceTimer;
    // Listener on MarketWatchAreaController for live bid/ask ticks. Removed in closeDialog().
    private MarketWatchAreaController.PriceUpdateListener priceListener;

    // ── Pending-order types ──────────────────────────────────────────────
    private static final String MARKET = "Market Execution";
    private static final String BUY_LIMIT = "Buy Limit";
    private static final String SELL_LIMIT = "Sell Limit";
    private static final String BUY_STOP = "Buy Stop";
    private static final String SELL_STOP = "Sell Stop";

    // Order-type group selected in the sidebar: "Market" | "Limit" | "Stop".
    private static final String GROUP_MARKET = "Market";
    private static final String GROUP_LIMIT = "Limit";
    private static final String GROUP_STOP = "Stop";

    private String typeGroup = GROUP_MARKET;

    // DOM panel, built lazily into domPane on first show and re-pointed on symbol changes.
    private DomTradingPanel domPanel;

    // ── Modify-pending mode ──
    private boolean modifyMode = false;
    private String modifyTicket = null; // ticket of the order being modified
    private String modifyOrderType = null; // e.g. "Buy Limit"
    private String modifySide = null; // "BUY" | "SELL" derived from orderType
    private double modifyOriginalPrice = 0.0;
    private boolean prefillingOrder = false; // true while enterModifyPendingMode sets the order's own S/L and T/P
    private Runnable onDeleteAction = null;
    private PendingModifyHandler onModifyAction = null;

    /**
     * Called on the FX thread after the dialog has closed, with the new price, stop-loss and
     * take-profit. Empty SL/TP arrive as 0.0.
     */
    public interface PendingModifyHandler { void apply(double price, double sl, double tp); }

    // ── Sidebar tile styles and icon colours ────────────
    private static final String SIDE_BTN_NORMAL =
            "-fx-background-color: transparent; -fx-text-fill: #333333; -fx-font-size: 12px;"
                    + " -fx-padding: 7 10; -fx-background-radius: 3; -fx-cursor: hand;";
    private static final String SIDE_BTN_HOVER =
            "-fx-background-color: #ECECEC; -fx-text-fill: #333333; -fx-font-size: 12px;"
                    + " -fx-padding: 7 10; -fx-background-radius: 3; -fx-cursor: hand;";
    private static final String SIDE_BTN_SELECTED =
            "-fx-background-color: #E3EEF9; -fx-text-fill: #1A4F82; -fx-font-size: 12px;"
                    + " -fx-font-weight: bold; -fx-padding: 7 10; -fx-background-radius: 3;"
                    + " -fx-cursor: hand;";
    private static final String ICON_NORMAL   = "#6B7280";
    private static final String ICON_SELECTED = "#1A4F82";

    // Persisted visibility for the optional trading panels.
    private static final String PREF_KEY_PANEL_TICK = "newOrderPanelTick";
    private static final String PREF_KEY_PANEL_DOM  = "newOrderPanelDom";
    private static final double W_SIDEBAR = 168.0;             // sidebar width
    private static final double W_FORM    = 340.0;             // form width
    private static final double W_TICK    = 310.0;             // tick-chart pane width
    private static final double W_DOM     = 330.0;             // DOM pane width
    private static final double H_DIALOG  = 430.0;             // body height; the header band height is added on top
    private static final double W_RAIL    = 30.0;              // collapsed sidebar rail
    private boolean sidebarCollapsed = false;
    @FXML private VBox sidebar;
    @FXML private VBox sidebarRail;

    // Last-used order volume, persisted under "lastOrderVolume" and used as the
    // default for new orders. Not persisted in modify-pending mode.
    private static final String PREF_KEY_LAST_VOLUME = "lastOrderVolume";
    private static final double DEFAULT_VOLUME = 0.10;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setupSymbolComboBox();
        setupTypeSidebar();
        setupPanelToggles();
        // Spinners must exist before the accelerators are installed and before toggleForOrderType
        // and the first tick read their values.
        setupSpinners();
        // Hold-to-accelerate on the stepper arrows of the three price spinners.
        com.zalronix.instance.SpinnerAcceleration.installAcceleration(stopLossSpinner);
        com.zalronix.instance.SpinnerAcceleration.installAcceleration(takeProfitSpinner);
        com.zalronix.instance.SpinnerAcceleration.installAcceleration(pendingPriceSpinner);
        setupButtons();
        initTickChartBindings();
        // Runs after setupButtons and setupSpinners, because it shows or hides their rows and
        // revalidates.
        toggleForOrderType(true);
        // Started last, so the first seeded tick finds the volume spinner and buttons already
        // wired.
        startPriceUpdates();

        // Re-tier the live price whenever the tier changes. Held weakly so a closed dialog can be collected.
        com.zalronix.audio.MarketDataHub.addTierListener(new TierListener(this));

        // Initialize price spinner step size based on symbol precision, deferred to the next pulse.
        Platform.runLater(this::updatePriceSpinnerStep);
    }

    // ── Symbol ───────────────────────────────────────────────────────────

    private void setupSymbolComboBox() {
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            // The fallback list is used when MarketWatch has no instance, and also when the call
            // throws (see the catch).
            String[] syms = (mw != null) ? mw.getAvailableSymbols() : new String[]{"EURUSD","GBPUSD","USDJPY","XAUUSD","BTCUSD"};
            symbolComboBox.getItems().setAll(syms);
        } catch (Exception ignored) {
            symbolComboBox.getItems().setAll("EURUSD","GBPUSD","USDJPY","XAUUSD","BTCUSD");
        }
        // The initial value is set before the handler is attached, so startup does not run the
        // symbol-change path.
        symbolComboBox.setValue(currentSymbol);
        symbolComboBox.setOnAction(e -> {
            currentSymbol = symbolComboBox.getValue();
            syncDomPanelSymbol(); // re-point a live DOM panel at the new instrument
            // Clearing the old ticks keeps the chart from mixing two instruments; updatePricesNow
            // then seeds one tick for the new symbol.
            bidSeries.clear(); askSeries.clear(); timeSeries.clear();
            updatePricesNow();
            refreshPendingHint();
            // The step update must come before the reset below. The new factory copies the current
            // value, and the zero must land in that new factory.
            updatePriceSpinnerStep(); // Update decimals when the symbol changes
            // A pending price typed for the previous symbol is cleared, so the pending buttons
            // fall back to disabled.
            if (pendingPriceSpinner != null && pendingPriceSpinner.getValueFactory() != null) pendingPriceSpinner.getValueFactory().setValue(0.0);
            refreshWindowTitle();
            validateButtons();
        });
    }

    // ── Side sidebar (Market / Limit / Stop) ──────────────────────────────────────────

    /** Applies hover/selected styling to one sidebar tile and keeps it in sync. */
    private void styleSideButton(ToggleButton b) {
        if (b == null) return;
        applySideButtonLook(b);
        // Both selection and hover drive the look, so a listener on each keeps the tile in sync.
        b.selectedProperty().addListener((o, ov, nv) -> applySideButtonLook(b));
        b.hoverProperty().addListener((o, ov, nv) -> applySideButtonLook(b));
    }

    private void applySideButtonLook(ToggleButton b) {
        boolean sel = b.isSelected();
        b.setStyle(sel ? SIDE_BTN_SELECTED : (b.isHover() ? SIDE_BTN_HOVER : SIDE_BTN_NORMAL));
        // Only SVGPath graphics are recoloured; other graphics keep their own fill.
        if (b.getGraphic() instanceof javafx.scene.shape.SVGPath icon) {
            icon.setFill(javafx.scene.paint.Color.web(sel ? ICON_SELECTED : ICON_NORMAL));
        }
    }

    /** Wires the order-type tiles: "Market" shows the BUY/SELL market row,
     *  "Limit"/"Stop" show the pending row. A selection can't be cleared. */
    private void setupTypeSidebar() {
        ToggleGroup tg = new ToggleGroup();
        if (typeMarketBtn != null) { typeMarketBtn.setToggleGroup(tg); typeMarketBtn.setUserData(GROUP_MARKET); }
        if (typeLimitBtn  != null) { typeLimitBtn.setToggleGroup(tg);  typeLimitBtn.setUserData(GROUP_LIMIT); }
        if (typeStopBtn   != null) { typeStopBtn.setToggleGroup(tg);   typeStopBtn.setUserData(GROUP_STOP); }

        tg.selectedToggleProperty().addListener((obs, o, n) -> {
            // A ToggleGroup lets a click on the selected tile clear the selection. Reselecting the
            // previous toggle keeps exactly one group active. The return skips the type switch for
            // the transient null; the reselect fires the listener again with the old toggle.
            if (n == null) { if (o != null) tg.selectToggle(o); return; }
            typeGroup = String.valueOf(n.getUserData());
            toggleForOrderType(GROUP_MARKET.equals(typeGroup));
        });

        styleSideButton(typeMarketBtn);
        styleSideButton(typeLimitBtn);
        styleSideButton(typeStopBtn);

        // Default to Market Execution → shows the BUY / SELL market row.
        typeGroup = GROUP_MARKET;
        if (typeMarketBtn != null) typeMarketBtn.setSelected(true);
    }

    // ── Optional trading panels (header toggles) ────────────────────────────────────
    // The tick chart and the DOM ladder each have their own pane (leftTickPane /
    // domPane) inside the dialog; each toggle shows/hides its own pane.

    /** Reads a persisted panel-visibility flag. */
    private boolean loadPanelPref(String key, boolean def) {
        try {
            return java.util.prefs.Preferences.userNodeForPackage(NewOrderDialogController.class).getBoolean(key, def);
        } catch (Exception ignored) { return def; }
    }

    /** Persists a panel-visibility flag. */
    private void savePanelPref(String key, boolean value) {
        try {
            java.util.prefs.Preferences.userNodeForPackage(NewOrderDialogController.class).putBoolean(key, value);
        } catch (Exception ignored) { /* non-critical */ }
    }

    /** Wires both panel toggles and restores their persisted state by selecting
     *  the toggle, so the same listener path as a user click is taken. */
    private void setupPanelToggles() {
        styleSideButton(tickChartToggle);
        styleSideButton(domToggle);

        boolean tickPref = loadPanelPref(PREF_KEY_PANEL_TICK, true);
        boolean domPref  = loadPanelPref(PREF_KEY_PANEL_DOM, false);

        if (domToggle != null) {
            // Restoring the saved state also writes the same value back; that is harmless because
            // it is unchanged.
            domToggle.selectedProperty().addListener((o, ov, nv) -> {
                showDomPanel(nv);
                savePanelPref(PREF_KEY_PANEL_DOM, nv);
            });
            // setSelected fires the listener only on a change. The toggle starts unselected, so a
            // saved false fires nothing, and the explicit hide on the next line is what hides the
            // pane. The listener is attached first so a restored true goes through it.
            domToggle.setSelected(domPref);
            if (!domPref) showDomPanel(false);
        } else {
            showDomPanel(false);
        }

        if (tickChartToggle != null) {
            tickChartToggle.selectedProperty().addListener((o, ov, nv) -> {
                showTickPanel(nv);
                savePanelPref(PREF_KEY_PANEL_TICK, nv);
            });
            tickChartToggle.setSelected(tickPref);
            if (!tickPref) showTickPanel(false);
        } else {
            showTickPanel(false);
        }
    }

    /** Shows/hides the tick-chart pane; redraws when shown. */
    private void showTickPanel(boolean visible) {
        if (leftTickPane != null) {
            leftTickPane.setVisible(visible);
            leftTickPane.setManaged(visible);
        }
        if (visible) drawTickChart();
        resizeToContent();
    }

    /** Shows/hides the DOM pane. Builds the panel lazily on first show; the
     *  DOM's close action turns the toggle off. */
    private void showDomPanel(boolean visible) {
        if (domPane == null) return;
        if (visible) {
            if (domPanel == null) {
                domPanel = buildDomPanel();
                if (domPanel != null) {
                    VBox.setVgrow(domPanel, javafx.scene.layout.Priority.ALWAYS);
                    domPane.getChildren().setAll(domPanel);
                    // Closing from inside the DOM goes through the toggle, so hiding the pane and
                    // saving the preference follow the same listener as a header click.
                    domPanel.setOnCloseAction(() -> {
                        if (domToggle != null) domToggle.setSelected(false);
                    });
                }
            }
            if (domPanel != null) {
                syncDomPanelSymbol();          // repointed in case symbol drifted
                // A fresh panel only gets prices once both raw sides have arrived. Otherwise it
                // waits for the next tick.
                if (rawBid > 0 && rawAsk > 0) domPanel.updatePrices(rawBid, rawAsk);
            }
        }
        domPane.setVisible(visible);
        domPane.setManaged(visible);
        resizeToContent();
    }

    /** Constructs the DOM panel for the current symbol; null on failure. */
    private DomTradingPanel buildDomPanel() {
        try {
            int digits = getDecimalPlaces(currentSymbol);
            // digits 5 gives a tick of 0.00001; digits 2 gives 0.01.
            double tick = 1.0 / Math.pow(10, digits);
            return new DomTradingPanel(currentSymbol, digits, tick,
                    getContractSizeFor(currentSymbol));
        } catch (Exception e) {
            System.err.println("❌ Could not build DOM panel: " + e.getMessage());
            return null;
        }
    }

    /**
     * Re-points a built DOM panel at {@link #currentSymbol} when it differs from
     * the symbol the panel is showing. No-op when the panel is not built, the
     * symbol is blank, or the symbol is unchanged.
     */
    private void syncDomPanelSymbol() {
        try {
            if (domPanel == null) return;                       // panel not built
            if (currentSymbol == null || currentSymbol.isBlank()) return;
            // pushTick calls this on every tick, so the equality check is the usual path and
            // returns before any instrument work.
            if (currentSymbol.equals(domPanel.getSymbol())) return;   // still on the right market

            int digits = getDecimalPlaces(currentSymbol);
            double tick = 1.0 / Math.pow(10, digits);
            domPanel.setInstrument(currentSymbol, digits, tick, getContractSizeFor(currentSymbol));
            System.out.println("🔁 DOM panel re-pointed at " + currentSymbol);
        } catch (Exception e) {
            System.err.println("❌ DOM symbol sync failed: " + e.getMessage());
        }
    }

    /** Best-effort contract size (defaults to 100,000). */
    private double getContractSizeFor(String symbol) {
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw == null) return 100000.0;

            com.zalronix.model.SymbolInfo cached = mw.getSymbolInfo(symbol);
            if (cached == null) return 100000.0;

            // Looked up by reflection, so any SymbolInfo exposing getContractSize works. A
            // non-number or non-positive result falls back to 100,000.
            try {
                java.lang.reflect.Method m = cached.getClass().getMethod("getContractSize");
                Object v = m.invoke(cached);
                if (v instanceof Number && ((Number) v).doubleValue() > 0) {
                    return ((Number) v).doubleValue();
                }
            } catch (Exception ignored) { }

            return 100000.0;
        } catch (Exception e) {
            return 100000.0;
        }
    }

    /** Collapses the sidebar into a narrow rail. */
    @FXML
    private void hideSidebar() { setSidebarCollapsed(true); }

    /** Rail click restores the full sidebar. */
    @FXML
    private void showSidebar() { setSidebarCollapsed(false); }

    /** Swaps sidebar ↔ rail visibility and resizes the dialog. */
    private void setSidebarCollapsed(boolean collapsed) {
        // The collapsed flag is read again in resizeToContent to choose between rail and sidebar
        // width.
        sidebarCollapsed = collapsed;
        if (sidebar != null) { sidebar.setVisible(!collapsed); sidebar.setManaged(!collapsed); }
        if (sidebarRail != null) { sidebarRail.setVisible(collapsed); sidebarRail.setManaged(collapsed); }
        resizeToContent();
    }

    /** Sizes the dialog pane to the visible columns (sidebar or rail, form, and
     *  the shown tick/DOM panes) and the body height plus the measured header
     *  band height, then snaps the window to the scene. Runs on the FX thread. */
    private void resizeToContent() {
        // Deferred so it measures after the visibility and managed flags set in this pulse are
        // applied. Before setDialogReference it is a no-op, and that method requests it again.
        Platform.runLater(() -> {
            try {
                if (dialogReference == null) return;
                DialogPane pane = dialogReference.getDialogPane();
                if (pane == null) return;

                boolean tickShown = leftTickPane  != null && leftTickPane.isManaged();
                boolean domShown  = domPane       != null && domPane.isManaged();
                // Sidebar 168 + form 340 + tick 310 = 818. With the DOM as well it is 1148; the
                // rail alone with the form is 370.
                double w = (sidebarCollapsed ? W_RAIL : W_SIDEBAR) + W_FORM
                        + (tickShown ? W_TICK : 0.0)
                        + (domShown ? W_DOM : 0.0);

                double headerH = 0;
                if (headerBand != null) {
                    // CSS is applied first so prefHeight reflects the styled header even before
                    // the first layout pass.
                    headerBand.applyCss();
                    headerH = Math.ceil(headerBand.prefHeight(w));
                    // `!(h > 0)` also catches NaN, falling back to 60.
                    if (!(headerH > 0)) headerH = 60.0;
                }

                // A header of 52 gives a pane height of 430 + 52 = 482.
                double h = H_DIALOG + headerH;
                // Min, pref and max are all set to the same size, so the pane cannot stretch.
                // sizeToScene then shrinks the window as well as grows it when a pane is hidden.
                pane.setMinSize(w, h);
                pane.setPrefSize(w, h);
                pane.setMaxSize(w, h);
                Window window = pane.getScene() != null ? pane.getScene().getWindow() : null;
                if (window != null) window.sizeToScene();
            } catch (Exception ignored) { /* best-effort */ }
        });
    }

    /** Default order volume: the fixed lot size if set, else the persisted last-used volume. */
    public static double getLastOrderVolume() {
        try {
            Double fixed = com.zalronix.attach.OptionsDialog.getFixedLotSize();
            if (fixed != null) return fixed;
        } catch (Exception ignored) { }
        try {
            double v = java.util.prefs.Preferences.userNodeForPackage(NewOrderDialogController.class)
                    .getDouble(PREF_KEY_LAST_VOLUME, DEFAULT_VOLUME);
            // Stored values outside the spinner range 0.01–100 fall back to 0.10. A fixed lot size
            // is returned without this range check.
            return (v < 0.01 || v > 100.0) ? DEFAULT_VOLUME : v;
        } catch (Exception ignored) { return DEFAULT_VOLUME; }
    }

    /** Loads the last-used order volume (or falls back to {@link #DEFAULT_VOLUME}). */
    private double loadLastVolume() {
        return getLastOrderVolume();
    }

    /** Persists the last-used order volume; values outside 0.01–100 are ignored. */
    public static void saveLastOrderVolume(double v) {
        try {
            // Same bounds as the volume spinner, so whatever is saved can be restored without
            // clamping.
            if (v < 0.01 || v > 100.0) return;
            java.util.prefs.Preferences.userNodeForPackage(NewOrderDialogController.class)
                    .putDouble(PREF_KEY_LAST_VOLUME, v);
        } catch (Exception ignored) { /* non-critical */ }
    }

    /** Instance delegate for {@link #saveLastOrderVolume(double)}. */
    private void saveLastVolume(double v) {
        saveLastOrderVolume(v);
    }

    private void setupSpinners() {
        // Open the volume spinner at the last-used volume.
        double startVol = loadLastVolume();
        SpinnerValueFactory.DoubleSpinnerValueFactory volumeFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, startVol, 0.01);
        volumeFactory.setConverter(new StringConverter<Double>() {
            // Locale.US always writes a dot, which fromString can read back whatever the default
            // locale is.
            @Override public String toString(Double v)   { return v == null ? "" : String.format(java.util.Locale.US, "%.2f", v); }
            @Override public Double fromString(String s) {
                // Accepts a comma as the decimal mark and rounds to two places, so "0,256" becomes
                // 0.26. Unparsable text keeps the current value instead of dropping to 0.
                try { return Math.round(Double.parseDouble(s.trim().replace(',', '.')) * 100.0) / 100.0; }
                catch (Exception e) { return volumeFactory.getValue(); }
            }
        });
        volumeSpinner.setValueFactory(volumeFactory);
        volumeSpinner.setEditable(true);

        // The tiered price depends on the order volume, so re-tier and revalidate on every change.
        volumeSpinner.valueProperty().addListener((obs, ov, nv) -> {
            // Pending-side checks compare against the tiered prices, so the re-tier must happen
            // before validation.
            applyVolumeTier();
            validateButtons();
            // Remember the volume, except while editing an existing pending order.
            if (!modifyMode && nv != null && nv > 0) saveLastVolume(nv);
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory slFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, 0.0, 0.0001);
        slFactory.setConverter(new StringConverter<Double>() {
            @Override public String toString(Double v)   { if (v == null) return "0.00000"; return String.format("%.5f", v); }
            @Override public Double fromString(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; } }
        });
        stopLossSpinner.setValueFactory(slFactory);
        stopLossSpinner.setEditable(true);

        // First step up from 0 jumps to the current bid.
        ChangeListener<Double> slListener = (obs, ov, nv) -> {
            // With a step of 0.0001, one press from 0 gives 0.0001. That value falls in (0, 1), so
            // it is replaced with the bid. Typed prices of 1 or more are kept. The set is deferred
            // so the value is not changed from inside its own change notification.
            if (!prefillingOrder && ov != null && ov == 0.0 && nv != null && nv > 0.0 && nv < 1.0 && currentBid > 0) {
                Platform.runLater(() -> stopLossSpinner.getValueFactory().setValue(currentBid));
            }
        };
        stopLossSpinner.valueProperty().addListener(slListener);

        stopLossSpinner.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Focusing an empty stop-loss field fills it with the current tiered bid, once prices
            // exist.
            if (newVal && stopLossSpinner.getValue() == 0.0 && currentBid > 0) {
                Platform.runLater(() -> stopLossSpinner.getValueFactory().setValue(currentBid));
            }
        });

        SpinnerValueFactory.DoubleSpinnerValueFactory tpFactory =
            new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, 0.0, 0.0001);
        tpFactory.setConverter(new StringConverter<Double>() {
            @Override public String toString(Double v)   { if (v == null) return "0.00000"; return String.format("%.5f", v); }
            @Override public Double fromString(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; } }
        });
        takeProfitSpinner.setValueFactory(tpFactory);
        takeProfitSpinner.setEditable(true);

        // First step up from 0 jumps to the current ask.
        ChangeListener<Double> tpListener = (obs, ov, nv) -> {
            // Same first-step rule as the stop-loss above, but the jump goes to the tiered ask.
            if (!prefillingOrder && ov != null && ov == 0.0 && nv != null && nv > 0.0 && nv < 1.0 && currentAsk > 0) {
                Platform.runLater(() -> takeProfitSpinner.getValueFactory().setValue(currentAsk));
            }
        };
        takeProfitSpinner.valueProperty().addListener(tpListener);

        takeProfitSpinner.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Focusing an empty take-profit field fills it with the current tiered ask.
            if (newVal && takeProfitSpinner.getValue() == 0.0 && currentAsk > 0) {
                Platform.runLater(() -> takeProfitSpinner.getValueFactory().setValue(currentAsk));
            }
        });

        if (pendingPriceSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory pendingFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, 0.0, 0.0001);
            pendingFactory.setConverter(new StringConverter<Double>() {
                @Override public String toString(Double v)   { if (v == null) return "0.00000"; return String.format("%.5f", v); }
                @Override public Double fromString(String s) { try { return Double.parseDouble(s); } catch (Exception e) { return 0.0; } }
            });
            pendingPriceSpinner.setValueFactory(pendingFactory);
            pendingPriceSpinner.setEditable(true);
            pendingPriceSpinner.valueProperty().addListener((obs,o,n) -> validateButtons());
        }
    }

    // ── Buttons ──────────────────────────────────────────────────────────

    /** Wires the action buttons and logs each click and focus change. */
    private void setupButtons() {
        System.out.println("[NewOrderDialogController] setupButtons(): buy=" + (buyButton != null)
                + ", sell=" + (sellButton != null)
                + ", pendingSell=" + (pendingSellButton != null)
                + ", pendingBuy=" + (pendingBuyButton != null));
        if (buyButton != null) {
            buyButton.setOnAction(e -> {
                System.out.println("[NewOrderDialogController] BUY clicked");
                handleBuy();
            });
        }
        if (sellButton != null) {
            sellButton.setOnAction(e -> {
                System.out.println("[NewOrderDialogController] SELL clicked");
                handleSell();
            });
        }
        // In modify-pending mode the pending SELL button deletes the order and the
        // pending BUY button applies the modification; otherwise they place
        // SELL/BUY pending orders. The role is decided at click time.
        if (pendingSellButton != null) {
            pendingSellButton.setOnAction(e -> {
                if (modifyMode) {
                    System.out.println("[NewOrderDialogController] DELETE ORDER clicked (#" + modifyTicket + ")");
                    handleDeletePendingModify();
                } else {
                    System.out.println("[NewOrderDialogController] PENDING SELL clicked");
                    handlePlacePending("SELL");
                }
            });
        }
        if (pendingBuyButton != null) {
            pendingBuyButton.setOnAction(e -> {
                if (modifyMode) {
                    System.out.println("[NewOrderDialogController] MODIFY ORDER clicked (#" + modifyTicket + ")");
                    handleModifyPendingApply();
                } else {
                    System.out.println("[NewOrderDialogController] PENDING BUY clicked");
                    handlePlacePending("BUY");
                }
            });
        }
        validateButtons();
        // Focus traces for each button.
        if (buyButton != null) buyButton.focusedProperty().addListener((o,ov,nv) ->
                System.out.println("[NewOrderDialogController] BUY focused=" + nv + ", disabled=" + buyButton.isDisable()));
        if (sellButton != null) sellButton.focusedProperty().addListener((o,ov,nv) ->
                System.out.println("[NewOrderDialogController] SELL focused=" + nv + ", disabled=" + sellButton.isDisable()));
        if (pendingSellButton != null) pendingSellButton.focusedProperty().addListener((o,ov,nv) ->
                System.out.println("[NewOrderDialogController] PENDING SELL focused=" + nv + ", disabled=" + pendingSellButton.isDisable()));
        if (pendingBuyButton != null) pendingBuyButton.focusedProperty().addListener((o,ov,nv) ->
                System.out.println("[NewOrderDialogController] PENDING BUY focused=" + nv + ", disabled=" + pendingBuyButton.isDisable()));
    }

    // ── Tick chart ───────────────────────────────────────────────────────

    private void initTickChartBindings() {
        // setupPanelToggles may already have drawn at the FXML size; the redraw below repaints at
        // the fixed size.
        if (tickChartCanvas != null) {
            // Fixed canvas size.
            tickChartCanvas.setWidth(288.0);
            tickChartCanvas.setHeight(360.0);
        }
        drawTickChart();
    }

    // ── Order-type toggle ────────────────────────────────────────────────

    private void toggleForOrderType(boolean isMarket) {
        refreshExecutionHint();

        if (marketButtonsRow != null) { marketButtonsRow.setVisible(isMarket);  marketButtonsRow.setManaged(isMarket); }
        if (pendingButtonRow != null) { pendingButtonRow.setVisible(!isMarket); pendingButtonRow.setManaged(!isMarket); }
        if (pendingPriceSpinner != null) {
            pendingPriceSpinner.setVisible(!isMarket);
            pendingPriceSpinner.setManaged(!isMarket);

            // updatePriceSpinnerStep runs before the zero reset, because it replaces the factory
            // while carrying over the old value.
            if (!isMarket) {
                updatePriceSpinnerStep(); // Update step (decimals) according to symbol
                // A fresh pending order has no price yet; in modify mode the
                // price is pre-filled by enterModifyPendingMode().
                if (!modifyMode && pendingPriceSpinner.getValueFactory() != null)
                    pendingPriceSpinner.getValueFactory().setValue(0.0);
            }
        }
        if (priceLabelField != null) { priceLabelField.setVisible(!isMarket); priceLabelField.setManaged(!isMarket); }

        // Fill-policy line is shown for market orders only.
        if (fillPolicyLabel != null) { fillPolicyLabel.setVisible(isMarket); fillPolicyLabel.setManaged(isMarket); }
        if (fillPolicyValue != null) { fillPolicyValue.setVisible(isMarket); fillPolicyValue.setManaged(isMarket); }

        refreshPendingHint();
        validateButtons();
    }

    // ── Price spinner step size based on symbol ──────────────────────────
    // Uses the symbol's digits from MarketWatch when available, otherwise a
    // step/decimals pair guessed from the symbol name.
    private void updatePriceSpinnerStep() {
        if (currentSymbol == null) return;

        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                // Try to get digits from MarketWatch
                try {
                    java.lang.reflect.Method method = mw.getClass().getMethod("getDigitsForSymbol", String.class);
                    Object result = method.invoke(mw, currentSymbol);
                    // A non-Integer or non-positive result falls through to the name-based guess.
                    // Reflection failures other than a missing method reach the outer catch and
                    // also end in the guess.
                    if (result instanceof Integer && (Integer) result > 0) {
                        int digits = (Integer) result;
                        // digits 5 gives a step of 0.00001; digits 3 gives 0.001.
                        double step = Math.pow(10.0, -digits);
                        System.out.println("✅ Got digits from MarketWatch: " + digits + " for " + currentSymbol);
                        applySpinnerSettings(step, digits);
                        return;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Method doesn't exist
                }
            }
        } catch (Exception ignored) { }
        // ════════════════════════════════════════════════════════════════
        // FALLBACK: Determine step based on symbol name
        // ════════════════════════════════════════════════════════════════
        double step;
        int decimalPlaces;
        String symbolUpper = currentSymbol.toUpperCase();

        // The first match wins, so a name containing both "XAU" and "JPY" gets the JPY settings.
        if (symbolUpper.contains("JPY")) {
            // JPY pairs: 3 decimal places (0.001)
            step = 0.001; decimalPlaces = 3;
        } else if (symbolUpper.contains("XAU") || symbolUpper.contains("GOLD") ||
                symbolUpper.contains("XAG") || symbolUpper.contains("SILVER") ||
                symbolUpper.contains("XPT") || symbolUpper.contains("XPD")) {
            // Precious metals: 2 decimal places (0.01)
            step = 0.01; decimalPlaces = 2;
        } else if (symbolUpper.contains("BTC")) {
            // BTC: 2 decimal places, step 1.00
            step = 1.0; decimalPlaces = 2;
        } else if (symbolUpper.contains("ETH")) {
            // ETH: 2 decimal places, step 0.10
            step = 0.1; decimalPlaces = 2;
        } else if (symbolUpper.contains("US30") || symbolUpper.contains("US500") ||
                symbolUpper.contains("US100") || symbolUpper.contains("DAX")) {
            // Indices: 2 decimals, step 0.1
            step = 0.1; decimalPlaces = 2;
        } else {
            // Standard forex pairs: 5 decimal places, step 0.0001
            step = 0.0001; decimalPlaces = 5;
        }

        applySpinnerSettings(step, decimalPlaces);
    }

    private void applySpinnerSettings(double step, int decimalPlaces) {
        // decimalPlaces 3 gives "%.3f", so 145.2 shows as "145.200".
        String format = "%." + decimalPlaces + "f";
        StringConverter<Double> converter = new StringConverter<>() {
            @Override public String toString(Double v) {
                if (v == null) return String.format(java.util.Locale.US, format, 0.0);
                return String.format(java.util.Locale.US, format, v);
            }
            @Override public Double fromString(String s) {
                try { return Double.parseDouble(s.trim().replace(',', '.')); }
                catch (Exception e) { return 0.0; }
            }
        };

        // 1. pendingPriceSpinner - from an empty (0) value, the first step up
        // jumps to the ask and the first step down to the bid.
        if (pendingPriceSpinner != null) {
            // The current value is carried into the new factory, so a step change does not wipe a
            // prefilled or typed price. Callers that want a reset set 0 afterwards.
            double v = pendingPriceSpinner.getValue() == null ? 0.0 : pendingPriceSpinner.getValue();
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, v, step) {
                    @Override public void increment(int steps) {
                        Double curr = getValue();
                        // From an empty price (0 or null), the first step up lands on the ask and
                        // the first step down on the bid. After that, normal step arithmetic
                        // applies.
                        if ((curr == null || curr <= 0) && currentAsk > 0) {
                            setValue(currentAsk);
                            return;
                        }
                        super.increment(steps);
                    }
                    @Override public void decrement(int steps) {
                        Double curr = getValue();
                        if ((curr == null || curr <= 0) && currentBid > 0) {
                            setValue(currentBid);
                            return;
                        }
                        super.decrement(steps);
                    }
                };
            factory.setConverter(converter);
            pendingPriceSpinner.setValueFactory(factory);
            pendingPriceSpinner.setEditable(true);
        }

        // 2. stopLossSpinner
        if (stopLossSpinner != null) {
            double v = stopLossSpinner.getValue() == null ? 0.0 : stopLossSpinner.getValue();
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, v, step);
            factory.setConverter(converter);
            stopLossSpinner.setValueFactory(factory);
            stopLossSpinner.setEditable(true);
        }

        // 3. takeProfitSpinner
        if (takeProfitSpinner != null) {
            double v = takeProfitSpinner.getValue() == null ? 0.0 : takeProfitSpinner.getValue();
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, v, step);
            factory.setConverter(converter);
            takeProfitSpinner.setValueFactory(factory);
            takeProfitSpinner.setEditable(true);
        }

        System.out.println("✅ All price spinners updated: step=" + step + ", decimals=" + decimalPlaces + " for " + currentSymbol);
    }

    // ── Live price label ───────────────────────────
    private void refreshPendingHint() {
        // The label shows tiered prices and keeps its previous text until both sides are positive.
        if (priceLabel != null && currentBid > 0 && currentAsk > 0) {
            String fmt = "%." + getDecimalPlaces(currentSymbol) + "f";
            // With 5 digits this reads "1.10000 / 1.10010".
            priceLabel.setText(String.format(fmt + " / " + fmt, currentBid, currentAsk));
        }
    }

    // ── Validate buttons ─────────────────────────────────────────────────

    /** Enables/disables the action buttons.
     *  Normal mode: market buttons need the Market group and a positive volume;
     *  each pending button needs a positive volume and a valid price for its side.
     *  Modify mode: market buttons are off, Delete is always enabled, and Modify
     *  needs a positive price that is either unchanged or valid for the order's side. */
    private void validateButtons() {
        if (modifyMode) {
            if (buyButton != null) buyButton.setDisable(true);
            if (sellButton != null) sellButton.setDisable(true);
            // Delete is always allowed in modify-pending mode.
            if (pendingSellButton != null) pendingSellButton.setDisable(false);
            // Modify is enabled for a positive price that is either unchanged (within 1e-9) or
            // valid for the order's side. An unchanged price allows SL/TP-only edits after the
            // market has moved past it. The side check uses the Limit/Stop group selected in
            // enterModifyPendingMode.
            Double pop = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
            boolean priceUnchanged = pop != null
                    && modifyOriginalPrice > 0
                    && Math.abs(pop - modifyOriginalPrice) < 1e-9;
            boolean allow = pop != null && pop > 0
                    && (priceUnchanged || isPendingSideValid(modifySide));
            if (pendingBuyButton != null) pendingBuyButton.setDisable(!allow);
            refreshExecutionHint();
            return;
        }

        boolean isMarket = GROUP_MARKET.equals(typeGroup);
        Double vol = volumeSpinner != null ? volumeSpinner.getValue() : null;
        boolean volOk = vol != null && vol > 0;
        boolean marketOk = isMarket && volOk;

        Double pendingPrice = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
        // Both pending buttons are false in the Market group, because isPendingSideValid rejects
        // it.
        boolean sellPendingAllowed = volOk && isPendingSideValid("SELL");   // Sell Limit / Sell Stop
        boolean buyPendingAllowed  = volOk && isPendingSideValid("BUY");    // Buy Limit  / Buy Stop

        if (buyButton != null)  buyButton.setDisable(!marketOk);
        if (sellButton != null) sellButton.setDisable(!marketOk);
        if (pendingSellButton != null) pendingSellButton.setDisable(!sellPendingAllowed);
        if (pendingBuyButton != null)  pendingBuyButton.setDisable(!buyPendingAllowed);
        refreshExecutionHint();

        System.out.println("[NewOrderDialogController] validateButtons(): group="
                + typeGroup + ", vol=" + vol + ", price=" + pendingPrice
                + " => BUY=" + (buyButton != null && !buyButton.isDisable())
                + ", SELL=" + (sellButton != null && !sellButton.isDisable())
                + ", PENDING_SELL=" + sellPendingAllowed
                + ", PENDING_BUY=" + buyPendingAllowed);
    }

    /** Debug helper: logs that the controller is alive and which buttons are bound. */
    public void _debugPing() {
        System.out.println("[NewOrderDialogController] _debugPing(): controller alive. "
                + "buy=" + (buyButton != null) + ", sell=" + (sellButton != null)
                + ", pendingBuy=" + (pendingBuyButton != null));
    }

    // True when TradingIntegrationManager is active or connected.
    private boolean isIntegrationAvailable() {
        // Throwable is caught, so even a failure while loading or creating the manager reports
        // "not available" instead of failing the click.
        try {
            TradingIntegrationManager mgr = TradingIntegrationManager.getInstance();
            if (mgr == null) return false;
            if (mgr.isIntegrationActive()) return true;
            return mgr.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    // ── Live price updates ───────────────────────────────────────────────
    // Seeds the current prices, then subscribes to
    // MarketWatchAreaController.PriceUpdateListener for live ticks.
    private void startPriceUpdates() {
        updatePricesNow();
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                priceListener = (sym, bid, ask, ts) -> {
                    // isClosing drops ticks that arrive between closeDialog starting and the
                    // listener being removed.
                    if (isClosing) return;
                    // MarketWatch sends every symbol's ticks to each listener, so ticks for other
                    // symbols are filtered out here.
                    if (currentSymbol == null || !currentSymbol.equals(sym)) return;
                    pushTick(bid, ask, ts);
                };
                mw.addPriceUpdateListener(priceListener);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Applies one raw tick: stores the raw prices, recomputes the tiered prices,
     * appends them to the chart series and refreshes the UI. Hops to the FX
     * thread when called from elsewhere; ignores non-positive or non-finite prices.
     */
    private void pushTick(double bid, double ask, long timestampMs) {
        if (bid <= 0 || ask <= 0) return;
        // NaN slips past the `<= 0` test above, because any comparison with NaN is false. This
        // separate check is what keeps NaN and infinities out of the series and the tiered prices.
        if (Double.isNaN(bid) || Double.isInfinite(bid) || Double.isNaN(ask) || Double.isInfinite(ask)) return;
        // Price listeners may call in from a feed thread. The series, the canvas and the controls
        // are only touched on the FX thread, so the call re-enters itself there with the same
        // values.
        if (!Platform.isFxApplicationThread()) {
            final double fbid = bid, fask = ask;
            Platform.runLater(() -> pushTick(fbid, fask, timestampMs));
            return;
        }
        rawBid = bid;
        rawAsk = ask;
        // Tier-adjusted prices drive the plotted lines.
        computeTieredPrices();
        // All three series grow together, one entry per tick, so they stay the same length. At 120
        // entries the oldest is dropped before the new one is added, and the window stays at
        // MAX_TICKS.
        if (bidSeries.size() >= MAX_TICKS) bidSeries.remove(0);
        bidSeries.add(currentBid);
        if (askSeries.size() >= MAX_TICKS) askSeries.remove(0);
        askSeries.add(currentAsk);
        if (timeSeries.size() >= MAX_TICKS) timeSeries.remove(0);
        // A missing or non-positive feed timestamp is replaced with local time, so the time axis
        // always has a real instant to format.
        timeSeries.add(timestampMs > 0 ? timestampMs : System.currentTimeMillis());
        refreshPendingHint();
        validateButtons();
        drawTickChart();
        if (domPanel != null) {
            // The DOM is re-pointed before prices are pushed, so a tick for a new symbol never
            // lands on a ladder still set up for the old one.
            syncDomPanelSymbol();
            domPanel.updatePrices(rawBid, rawAsk);  // DOM gets the raw prices, not the tiered ones
        }
    }

    /**
     * Recomputes currentBid/currentAsk from rawBid/rawAsk and the tier offsets
     * for the current order volume: the bid offset is subtracted, the ask offset
     * added, rounded to the symbol's digits. With no offsets the raw prices are used.
     */
    private void computeTieredPrices() {
        double vol = (volumeSpinner != null && volumeSpinner.getValue() != null)
                ? volumeSpinner.getValue() : 0.0;
        double[] off = com.zalronix.audio.MarketDataHub.getTierOffsets(currentSymbol, vol);
        // off[0] is the bid offset and off[1] the ask offset, so getTierOffsets must return at
        // least two elements. When neither offset is positive the raw prices pass through
        // unrounded.
        if (off[0] <= 0 && off[1] <= 0) {
            currentBid = rawBid;
            currentAsk = rawAsk;
        } else {
            // With 5 digits, raw 1.10000 / 1.10010 and offsets 0.00002 / 0.00003, this gives bid
            // 1.09998 and ask 1.10013. Rounding to the symbol's digits removes float residue from
            // the subtraction.
            double scale = Math.pow(10, getDecimalPlaces(currentSymbol));
            currentBid = Math.round((rawBid - off[0]) * scale) / scale;
            currentAsk = Math.round((rawAsk + off[1]) * scale) / scale;
        }
    }

    /**
     * Recomputes the tiered prices for the current volume and refreshes the
     * price displays. No-op until a raw price has arrived.
     */
    private void applyVolumeTier() {
        if (!Platform.isFxApplicationThread()) { Platform.runLater(this::applyVolumeTier); return; }
        // Until the first raw tick, currentBid and currentAsk stay 0. Every price-dependent button
        // and hint treats 0 as "no price".
        if (rawBid <= 0 || rawAsk <= 0) return;   // no raw price yet
        computeTieredPrices();
        refreshPendingHint();
        validateButtons();
        drawTickChart();
    }

    /** Pushes the current MarketWatch prices for the symbol as one tick. */
    private void updatePricesNow() {
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw == null || currentSymbol == null || currentSymbol.isBlank()) return;
            // prices[0] is taken as the bid and prices[1] as the ask; shorter arrays are ignored.
            double[] prices = mw.getPricesForSymbol(currentSymbol);
            if (prices != null && prices.length >= 2) {
                pushTick(prices[0], prices[1], System.currentTimeMillis());
            }
        } catch (Exception ignored) { }
    }

    /** Repaints the tick chart: bid/ask lines, price grid with labels on the
     *  right axis, bid/ask badges and the time axis. */
    private void drawTickChart() {
        if (tickChartCanvas == null) return;
        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double W = tickChartCanvas.getWidth();
        double H = tickChartCanvas.getHeight();

        gc.setFill(javafx.scene.paint.Color.WHITE);
        gc.fillRect(0, 0, W, H);

        // Right price-axis width, paddings and the bottom strip for the time labels.
        final double AXIS_W   = 58.0;
        final double PAD_L    = 6.0;
        final double PAD_R    = 6.0;
        final double PAD_T    = 12.0;
        final double PAD_B    = 6.0;
        final double TIME_H   = 15.0;
        final double Y_EDGE_PAD = 6.0;
        final double plotRight   = W - AXIS_W - PAD_R;
        final double plotW       = Math.max(1, plotRight - PAD_L);
        final double priceTop    = PAD_T;
        // priceBot is kept at least 1 px below priceTop, so priceH is never 0. On the 288×360
        // canvas: plotRight 224, plotW 218, priceBot 339, priceH 327.
        final double priceBot    = Math.max(priceTop + 1, H - PAD_B - TIME_H);
        final double priceH      = priceBot - priceTop;
        final int GRID_H = 10;

        // Empty only when both series are empty, as after a symbol change or close.
        if (bidSeries.size() < 1 && askSeries.size() < 1) {
            // Empty state: only the axis divider.
            gc.setStroke(javafx.scene.paint.Color.web("#D1D5DB"));
            gc.strokeLine(plotRight, 0, plotRight, H);
            if (tickChartStatus != null) tickChartStatus.setText("Last: --");
            return;
        }

        double minP = Double.POSITIVE_INFINITY;
        double maxP = Double.NEGATIVE_INFINITY;
        for (Double v : bidSeries) if (v != null) { minP = Math.min(minP, v); maxP = Math.max(maxP, v); }
        for (Double v : askSeries) if (v != null) { minP = Math.min(minP, v); maxP = Math.max(maxP, v); }
        double ref = currentBid > 0 ? currentBid : currentAsk;
        // If every stored value is null, the bounds stay infinite. The range then falls back to
        // the reference price ±0.01 %.
        if (!Double.isFinite(minP) || !Double.isFinite(maxP) || maxP < minP) {
            double fb = Math.max(Math.abs(ref) * 0.0001, 1e-6);
            minP = ref - fb;
            maxP = ref + fb;
        }

        double spread = (currentAsk > 0 && currentBid > 0 && currentAsk > currentBid) ? (currentAsk - currentBid) : 0.0;
        // With a spread of 0.0001 the visible range is at least 0.0002. A flat series is widened
        // around its middle, so the lines do not sit on one pixel row.
        double minRange = spread > 0 ? spread * 2.0 : Math.max(Math.abs(ref) * 0.0002, 1e-6);
        if ((maxP - minP) < minRange) {
            double center = (maxP + minP) / 2.0;
            minP = center - minRange / 2.0;
            maxP = center + minRange / 2.0;
        }

        // Adds 8 % of the range above and below, so the extreme ticks do not touch the band edges.
        double pad = (maxP - minP) * 0.08;
        minP -= pad;
        maxP += pad;
        double range = Math.max(maxP - minP, 1e-9);
        // The series have equal length after every pushTick, so either size would do.
        int n = Math.max(bidSeries.size(), askSeries.size());
        // A single tick uses the full width as dx. With 120 ticks, dx = 218 / 119 ≈ 1.83 px.
        double dx = plotW / Math.max(n - 1, 1);

        drawSeries(gc, bidSeries, javafx.scene.paint.Color.web("#2563EB"), PAD_L, dx, priceTop, priceBot, minP, range);
        drawSeries(gc, askSeries, javafx.scene.paint.Color.web("#DC2626"), PAD_L, dx, priceTop, priceBot, minP, range);

        drawTimeAxis(gc, PAD_L, plotRight, priceBot, H, n, dx);

        // Vertical divider between the chart area and the price axis.
        gc.setStroke(javafx.scene.paint.Color.web("#D1D5DB"));
        gc.setLineWidth(1.0);
        gc.strokeLine(plotRight, 0, plotRight, H);

        int decimals = getDecimalPlaces(currentSymbol);
        String fmt = "%." + decimals + "f";
        double tick = Math.pow(10, -decimals);

        // "Nice" grid step (1/2/5/10 × power of ten), never below one tick.
        double rawPriceStep = range / GRID_H;
        // Range 0.00033: the raw step is 0.000033, mag 0.00001, norm 3.3, which rounds to 2,
        // giving a grid step of 0.00002. That is above one 5-digit tick, so it stands.
        double mag = Math.pow(10, Math.floor(Math.log10(rawPriceStep)));
        double norm = rawPriceStep / mag;
        double niceNorm = norm < 1.5 ? 1 : norm < 3.5 ? 2 : norm < 7.5 ? 5 : 10;
        double priceStep = Math.max(tick, niceNorm * mag);

        gc.setFont(javafx.scene.text.Font.font("Consolas", 10));
        // Only gridlines inside the plot band are drawn.
        for (double p = Math.ceil(minP / priceStep) * priceStep; p <= maxP + priceStep * 1e-6; p += priceStep) {
            double y = priceBot - ((p - minP) / range) * priceH;
            if (y < priceTop - 0.5 || y > priceBot + 0.5) continue;
            gc.setStroke(javafx.scene.paint.Color.web("#E9ECEF"));
            gc.setLineWidth(1.0);
            gc.strokeLine(PAD_L, y, plotRight, y);
            gc.setFill(javafx.scene.paint.Color.web("#374151"));
            // Labels go in the axis column, with y clamped to stay inside the canvas near the top
            // and bottom edges.
            gc.fillText(String.format(fmt, p), plotRight + PAD_L, clamp(y + 4, 10, H - 2));
        }

        // Bid and ask badges on the price axis.
        if (currentBid > 0) drawBadge(gc, currentBid, javafx.scene.paint.Color.web("#DBEAFE"), PAD_L, plotRight, AXIS_W, priceTop, priceBot, minP, range, decimals);
        if (currentAsk > 0) drawBadge(gc, currentAsk, javafx.scene.paint.Color.web("#FEE2E2"), PAD_L, plotRight, AXIS_W, priceTop, priceBot, minP, range, decimals);

        if (tickChartStatus != null && currentBid > 0 && currentAsk > 0) {
            // "Last" is the midpoint of the tiered bid and ask, not a traded price.
            double last = (currentBid + currentAsk) / 2.0;
            tickChartStatus.setText("Last: " + String.format(fmt, last));
        }
    }

    // Draws the time axis line under the plot and up to DEFAULT_DIVISIONS + 1
    // time labels taken from timeSeries: the oldest as a date, the newest as
    // "HH:mm:ss", the rest as "HH:mm". Labels that would overlap are skipped.
    private void drawTimeAxis(GraphicsContext gc, double padLeft, double plotRight,
                              double axisY, double chartBottom,
                              int sampleCount, double dxPerSample) {
        gc.setStroke(javafx.scene.paint.Color.web("#D1D5DB"));
        gc.setLineWidth(1.0);
        gc.strokeLine(padLeft, axisY, plotRight, axisY);

        // Limited by both arguments, so a shorter timeSeries never causes an out-of-range index.
        int count = Math.min(sampleCount, timeSeries.size());
        if (count < 1) return;

        gc.setFill(javafx.scene.paint.Color.web("#374151"));
        gc.setFont(javafx.scene.text.Font.font("Consolas", 9));
        final java.time.format.DateTimeFormatter fullLabelFmt =
                java.time.format.DateTimeFormatter.ofPattern("yyyy.MM.dd");
        final java.time.format.DateTimeFormatter bigLabelFmt =
                java.time.format.DateTimeFormatter.ofPattern("HH:mm");
        final java.time.format.DateTimeFormatter tinyLabelFmt =
                java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");

        // Label widths are measured with a Text node for the collision check.
        final double MIN_LABEL_GAP = 6.0;
        final javafx.scene.text.Font labelFont = javafx.scene.text.Font.font("Consolas", 9);
        final javafx.scene.text.Text measureText = new javafx.scene.text.Text();
        measureText.setFont(labelFont);

        // The newest label is placed first, then the oldest, then the inner ones.
        final java.util.List<Integer> divCandidates = new java.util.ArrayList<>();
        // The newest and oldest labels are placed first, so the overlap check drops inner labels
        // rather than the ends.
        divCandidates.add(DEFAULT_DIVISIONS);
        divCandidates.add(0);
        for (int c = 1; c < DEFAULT_DIVISIONS; c++) divCandidates.add(c);

        final java.util.Set<Integer> usedSamples = new java.util.HashSet<>();
        java.util.List<double[]> placedRects = new java.util.ArrayList<>();
        for (int c : divCandidates) {
            // With 120 samples, division 2 maps to round(2 × 119 / 5) = round(47.6) = sample 48.
            int idx = Math.max(0, Math.min(count - 1,
                    count == 1 ? 0 : (int) Math.round((double) c * (count - 1) / DEFAULT_DIVISIONS)));
            // With fewer than six samples, several divisions share an index; only the first
            // candidate for each sample is labelled. With 3 samples: 5→2, 0→0, 1→0 (skipped), 2→1,
            // 3→1 (skipped), 4→2 (skipped).
            if (!usedSamples.add(idx)) continue;
            // Timestamps are epoch milliseconds, shown in the system default time zone.
            java.time.LocalDateTime ldt = java.time.Instant.ofEpochMilli(timeSeries.get(idx))
                    .atZone(java.time.ZoneId.systemDefault())
                    .toLocalDateTime();
            String txt;
            if (c == 0)                   txt = ldt.format(fullLabelFmt);  // date anchor
            else if (c == DEFAULT_DIVISIONS) txt = ldt.format(tinyLabelFmt);  // newest tick
            else                          txt = ldt.format(bigLabelFmt);   // inner labels

            measureText.setText(txt);
            double tw = measureText.getLayoutBounds().getWidth();
            // The label is centred on its sample's x, then shifted to fit between padLeft and
            // plotRight.
            double tx = padLeft + (idx * dxPerSample) - tw / 2;
            // Keep the label inside the plot area.
            tx = Math.min(tx, plotRight - tw);
            tx = Math.max(tx, padLeft);

            // Skip a label that would overlap an already placed one.
            boolean collide = false;
            for (double[] r : placedRects) {
                // Two spans collide when they come within 6 px of each other.
                if (tx < r[1] + MIN_LABEL_GAP && tx + tw + MIN_LABEL_GAP > r[0]) {
                    collide = true;
                    break;
                }
            }
            if (collide) continue;
            placedRects.add(new double[]{tx, tx + tw});

            gc.setFont(labelFont);
            gc.fillText(txt, tx, chartBottom - 3);
        }
    }

    // Number of intervals on the time axis.
    private static final int DEFAULT_DIVISIONS = 5;

    /** Draws one price series as a straight-line polyline across the plot area. */
    private void drawSeries(GraphicsContext gc, java.util.List<Double> values,
                            javafx.scene.paint.Color color,
                            double padLeft, double dx, double priceTop,
                            double priceBot, double minP, double range) {
        // One tick draws no line; only the axis badges show until a second tick arrives.
        if (values == null || values.size() < 2) return;
        double priceH = priceBot - priceTop;
        gc.setStroke(color);
        gc.setLineWidth(1.6);
        double lx = padLeft;
        // The first element is unboxed directly. Later nulls are skipped, and the line continues
        // from the last drawn point.
        double ly = priceBot - ((values.get(0) - minP) / range) * priceH;
        for (int i = 1; i < values.size(); i++) {
            Double v = values.get(i);
            if (v == null) continue;
            double cx = padLeft + (i * dx);
            double cy = priceBot - ((v - minP) / range) * priceH;
            gc.strokeLine(lx, ly, cx, cy);
            lx = cx;
            ly = cy;
        }
    }

    /**
     * Price badge: a dashed line across the plot at the price plus a filled
     * rounded pill with the price in the right axis column.
     */
    private void drawBadge(GraphicsContext gc, Double price,
                           javafx.scene.paint.Color color,
                           double padLeft, double plotRight, double axisW,
                           double priceTop, double priceBot,
                           double minP, double range, int decimals) {
        if (price == null || price <= 0) return;
        double priceH = priceBot - priceTop;
        // Keep the badge inside the plot band.
        double by = clamp(priceBot - ((price - minP) / range) * priceH,
                priceTop + 9, priceBot - 9);
        gc.setStroke(color.darker());
        gc.setLineDashes(4, 4);
        gc.strokeLine(padLeft, by, plotRight, by);
        // Resetting the dashes keeps later strokes on the shared GraphicsContext solid.
        gc.setLineDashes(null);
        double pillX = plotRight + 4;
        double pillY = by - 10;
        double pillW = axisW - 8;
        double pillH = 18;
        gc.setFill(color);
        gc.fillRoundRect(pillX, pillY, pillW, pillH, 6, 6);
        gc.setFill(color.darker().darker());
        gc.setFont(javafx.scene.text.Font.font("Consolas", 10));
        gc.fillText(String.format("%." + decimals + "f", price),
                pillX + 6, by + 4);
    }

    // ── BUY / SELL market → real order ───────────────────────────────────

    @FXML private void handleBuy()  {
        executeMarket("BUY");
    }

    @FXML private void handleSell() {
        executeMarket("SELL");
    }

    /**
     * Builds a market order payload from the current form and sends it via
     * TradingIntegrationManager. On success the dialog closes.
     *
     * @param side "BUY" or "SELL"
     */
    private void executeMarket(String side) {
        try {
            if (!isIntegrationAvailable()) {
                showError("No Broker Connection", "Cannot execute trade - Not connected to Server.");
                return;
            }

            double volume   = volumeSpinner.getValue();
            double sl       = stopLossSpinner.getValue();
            double tp       = takeProfitSpinner.getValue();
            String comment  = commentField.getText();

            // Fill price: the tiered ask for BUY, the tiered bid for SELL.
            double price = "BUY".equals(side) ? currentAsk : currentBid;
            if (price <= 0) {
                showError("Invalid Price", "Cannot get valid price for " + currentSymbol);
                return;
            }

            // Generate order ID
            String orderId = "#" + System.currentTimeMillis();

            // Build order payload
            Map<String, Object> orderData = new HashMap<>();
            // An empty account number falls back to "DEMO123".
            orderData.put("accountNumber", currentAccount != null && !currentAccount.isEmpty() ? currentAccount : "DEMO123");
            orderData.put("orderId", orderId);
            orderData.put("symbol", currentSymbol);
            orderData.put("type", side.toUpperCase());
            orderData.put("volume", volume);
            orderData.put("price", price);
            orderData.put("deviation", com.zalronix.attach.OptionsDialog.getDeviationPips());
            // A non-positive stop-loss or take-profit is sent as 0.0.
            orderData.put("stopLoss", sl > 0 ? sl : 0.0);
            orderData.put("takeProfit", tp > 0 ? tp : 0.0);
            orderData.put("comment", comment != null ? comment : "");
            orderData.put("timestamp", System.currentTimeMillis());

            boolean sent = sendToBrokerViaIntegration(orderData);

            // A true result only means the payload was handed to the manager. The execution
            // confirmation arrives separately, and the dialog closes without waiting for it.
            if (sent) {
                System.out.println("✅ " + side + " order sent to Broker Admin");
                System.out.println("   OrderID: " + orderId);
                System.out.println("   Symbol: " + currentSymbol);
                System.out.println("   Volume: " + volume);
                System.out.println("   Price: " + price);
                System.out.println("⏳ Waiting for TRADE_EXECUTION_ACK from server...");

                SoundManager.getInstance().playOk();

                Platform.runLater(() -> {
                    closeDialog();
                });
            } else {
                SoundManager.getInstance().playTimeout();
                showError("Trade Failed", "Failed to send trade to broker.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError("Trade Execution Error", e.getMessage());
        }
    }

    // ── Execution hint label ────────────────────────
    /** Shows the order kind the form currently represents ("Market Execution",
     *  "Buy Limit", "Sell Stop", ...); in modify mode, the order being edited. */
    private void refreshExecutionHint() {
        if (executionHint == null) return;
        if (modifyMode) {
            executionHint.setText("Modify " + (modifyOrderType == null ? "Pending Order" : modifyOrderType)
                    + (modifyTicket == null ? "" : "  #" + modifyTicket));
            return;
        }
        if (GROUP_MARKET.equals(typeGroup)) {
            executionHint.setText(MARKET);
            return;
        }
        boolean limit = GROUP_LIMIT.equals(typeGroup);
        // While ask is at or above bid, the SELL and BUY conditions exclude each other. A price
        // matching neither gives the generic text.
        if (isPendingSideValid("SELL")) {
            executionHint.setText(limit ? SELL_LIMIT : SELL_STOP);
        } else if (isPendingSideValid("BUY")) {
            executionHint.setText(limit ? BUY_LIMIT : BUY_STOP);
        } else {
            executionHint.setText(limit ? "Limit Order" : "Stop Order");
        }
    }

    /** Checks the entered pending price against the tiered bid/ask for the given side:
     *      SELL LIMIT → price > ask
     *      SELL STOP  → price < bid
     *      BUY  LIMIT → price < bid
     *      BUY  STOP  → price > ask
     *  False in the Market group, without prices, or without a positive entered price. */
    private boolean isPendingSideValid(String side) {
        // Returning false for Market keeps both pending buttons disabled while the market row is
        // shown.
        if (GROUP_MARKET.equals(typeGroup)) return false;
        if (currentBid <= 0 || currentAsk <= 0) return false;
        Double entered = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
        if (entered == null || entered <= 0) return false;    // no price → nothing to place

        // The side match ignores case; anything other than "SELL" counts as BUY.
        boolean isSell = "SELL".equalsIgnoreCase(side);
        if (GROUP_LIMIT.equals(typeGroup)) {
            // With bid 1.10000 and ask 1.10010: Sell Limit needs more than 1.10010, and Buy Limit
            // needs less than 1.10000. A price of 1.10005, inside the spread, is invalid for all
            // four types.
            return isSell ? entered > currentAsk : entered < currentBid;
        } else if (GROUP_STOP.equals(typeGroup)) {
            return isSell ? entered < currentBid : entered > currentAsk;
        }
        return false;
    }

    /** Resolves the concrete pending type from the selected Limit/Stop group and
     *  the side. Returns null when no pending group is selected. */
    private String resolvePendingType(String side) {
        boolean isSell = "SELL".equalsIgnoreCase(side);
        if (GROUP_LIMIT.equals(typeGroup)) {
            return isSell ? SELL_LIMIT : BUY_LIMIT;
        } else if (GROUP_STOP.equals(typeGroup)) {
            return isSell ? SELL_STOP : BUY_STOP;
        }
        return null;
    }

    // side: "BUY" or "SELL" — the pending order's own side.
    private void handlePlacePending(String side) {
        try {
            // Resolved before the connection check, so the Market group reports a type error
            // rather than a connection error.
            String orderType = resolvePendingType(side);
            if (orderType == null) {
                showError("Invalid Type", "Select a pending order type.");
                return;
            }
            if (!isIntegrationAvailable()) {
                showError("No Broker Connection", "Cannot place order - Not connected to Server.");
                return;
            }

            double volume  = volumeSpinner.getValue();
            double sl      = stopLossSpinner.getValue();
            double tp      = takeProfitSpinner.getValue();
            String comment = commentField.getText();

            // Get pending price
            Double pendingPrice = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
            // This repeats the button rule, because the handler also runs for clicks made before
            // the next revalidation.
            if (pendingPrice == null || pendingPrice <= 0) {
                showError("Invalid Price", "Please enter a valid price.");
                return;
            }

            // Generate order ID for pending order
            String orderId = "#P" + System.currentTimeMillis();

            // Build order payload for pending
            Map<String, Object> orderData = new HashMap<>();
            orderData.put("accountNumber", currentAccount != null && !currentAccount.isEmpty() ? currentAccount : "DEMO123");
            orderData.put("orderId", orderId);
            orderData.put("symbol", currentSymbol);
            // For pending orders, "type" carries the side and "orderType" the concrete kind;
            // market orders send the side in "type" only.
            orderData.put("type", side);
            orderData.put("orderType", orderType);  // Buy Limit, Sell Limit, Buy Stop, Sell Stop
            orderData.put("volume", volume);
            orderData.put("price", pendingPrice);
            orderData.put("stopLoss", sl > 0 ? sl : 0.0);
            orderData.put("takeProfit", tp > 0 ? tp : 0.0);
            orderData.put("comment", comment != null ? comment : "");
            orderData.put("timestamp", System.currentTimeMillis());

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📤 SENDING PENDING ORDER TO BROKER ADMIN");
            System.out.println("   Order ID: " + orderId);
            System.out.println("   Symbol: " + currentSymbol);
            System.out.println("   Side: " + side);
            System.out.println("   Order Type: " + orderType);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + pendingPrice);
            System.out.println("   SL: " + sl);
            System.out.println("   TP: " + tp);
            System.out.println("═══════════════════════════════════════════════════════════════");

            boolean sent = sendToBrokerViaIntegration(orderData);

            if (sent) {
                System.out.println("✅ Pending order sent to Broker Admin: " + orderId);
                System.out.println("⏳ Waiting for server confirmation...");

                // Play sound notification
                SoundManager.getInstance().playOk();

                Platform.runLater(() -> {
                    closeDialog();
                });
            } else {
                SoundManager.getInstance().playTimeout();
                showError("Order Failed", "Failed to send pending order.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError("Order Placement Error", e.getMessage());
        }
    }

    // =====================================================================
    // MODIFY-PENDING
    // =====================================================================

    /**
     * Turns this dialog into a modify/delete form for an existing pending order:
     * symbol and volume are locked, price/SL/TP are prefilled and editable, the
     * pending SELL button becomes "Delete Order" and the pending BUY button
     * "Modify Order".
     *
     * @param ticket              ticket of the pending order
     * @param symbol              the order's symbol
     * @param orderType           e.g. "Buy Limit" / "Sell Stop" (case-insens.)
     * @param volume              current order volume (locked)
     * @param openPrice           current order open price
     * @param sl                  current stop-loss
     * @param tp                  current take-profit
     * @param onDelete            runs after Delete Order
     * @param onModify            runs with the new price/SL/TP after Modify Order
     */
    public void enterModifyPendingMode(String ticket,
                                       String symbol,
                                       String orderType,
                                       double volume,
                                       double openPrice,
                                       double sl,
                                       double tp,
                                       Runnable onDelete,
                                       PendingModifyHandler onModify) {
        // modifyMode is set first. Selecting the Limit/Stop tile below then runs
        // toggleForOrderType with the price reset skipped, and the volume change is not saved.
        this.modifyMode = true;
        this.modifyTicket = ticket;
        this.modifyOrderType = orderType == null ? "" : orderType.trim();
        // Any type not starting with "SELL", including an empty one, is treated as BUY.
        this.modifySide = this.modifyOrderType.toUpperCase().startsWith("SELL") ? "SELL" : "BUY";
        this.modifyOriginalPrice = openPrice;
        this.onDeleteAction = onDelete;
        this.onModifyAction = onModify;

        // Bind to the order's symbol and lock the symbol picker.
        this.currentSymbol = symbol;
        if (symbolComboBox != null) {
            if (symbol != null && !symbolComboBox.getItems().contains(symbol))
                symbolComboBox.getItems().add(symbol);
            symbolComboBox.setValue(symbol);
            symbolComboBox.setDisable(true);
        }

        // Only the order's own type tile (Limit or Stop) stays enabled; Market is locked.
        boolean isLimit = this.modifyOrderType.toUpperCase().contains("LIMIT");
        if (typeMarketBtn != null) typeMarketBtn.setDisable(true);
        if (typeLimitBtn  != null) typeLimitBtn.setDisable(!isLimit);
        if (typeStopBtn   != null) typeStopBtn.setDisable(isLimit);
        // Selecting the tile runs the group listener, which shows the pending row and price field
        // for this order.
        if (isLimit) { if (typeLimitBtn != null) typeLimitBtn.setSelected(true); }
        else         { if (typeStopBtn  != null) typeStopBtn.setSelected(true); }

        // Volume is read-only in modify mode.
        if (volumeSpinner != null && volumeSpinner.getValueFactory() != null) {
            // The value is set while modifyMode is already true, so the volume listener re-tiers
            // but does not persist it.
            volumeSpinner.getValueFactory().setValue(volume);
            volumeSpinner.setDisable(true);
        }

        // Prefill the editable price / SL / TP fields with the current order values. The first-step
        // rule of the S/L and T/P fields is for the user's own press, not for this prefill.
        if (pendingPriceSpinner != null && pendingPriceSpinner.getValueFactory() != null)
            pendingPriceSpinner.getValueFactory().setValue(openPrice);
        prefillingOrder = true;
        if (stopLossSpinner != null && stopLossSpinner.getValueFactory() != null)
            stopLossSpinner.getValueFactory().setValue(sl);
        if (takeProfitSpinner != null && takeProfitSpinner.getValueFactory() != null)
            takeProfitSpinner.getValueFactory().setValue(tp);
        prefillingOrder = false;

        // Repurpose the two action buttons: left = Delete Order, right = Modify Order.
        if (pendingSellButton != null) pendingSellButton.setText("Delete Order");
        if (pendingBuyButton != null)  pendingBuyButton.setText("Modify Order");

        // Ticks from the previous symbol are dropped; the deferred block seeds the new one.
        bidSeries.clear(); askSeries.clear(); timeSeries.clear();
        Platform.runLater(() -> {
            updatePricesNow();
            refreshPendingHint();
            refreshWindowTitle();
            validateButtons();
        });
    }

    /** Presets the pending type (Limit or Stop) and price, e.g. when opened from the chart. */
    public void presetPendingFromChart(String orderType, double price) {
        String type = orderType == null ? "" : orderType.toUpperCase();
        // Anything without "LIMIT", including null, selects Stop.
        if (type.contains("LIMIT")) {
            if (typeLimitBtn != null) typeLimitBtn.setSelected(true);
        } else {
            if (typeStopBtn != null) typeStopBtn.setSelected(true);
        }
        // The tile is selected before the price is set. Selecting a pending tile runs
        // toggleForOrderType, which zeroes the price outside modify mode. A price of 0 or less
        // leaves the spinner as it is.
        if (price > 0 && pendingPriceSpinner != null && pendingPriceSpinner.getValueFactory() != null) {
            pendingPriceSpinner.getValueFactory().setValue(price);
        }
        Platform.runLater(() -> {
            updatePricesNow();
            refreshPendingHint();
            validateButtons();
        });
    }

    /** Delete Order click: closes the dialog, then runs the delete callback on the next pulse. */
    private void handleDeletePendingModify() {
        // The callback is captured before closing. The close is queued first, so it runs before
        // the callback; runLater keeps submission order.
        Runnable cb = onDeleteAction;
        closeDialog();
        if (cb != null) Platform.runLater(cb);
    }

    /** Modify Order click: validates the price, closes the dialog, then passes
     *  the new price/SL/TP to the modify callback on the next pulse. */
    private void handleModifyPendingApply() {
        try {
            Double enteredPrice = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
            // Only positivity is checked here. Side validity is enforced by the button's disabled
            // state from validateButtons().
            if (enteredPrice == null || enteredPrice <= 0) {
                showError("Invalid Price", "Please enter a valid price.");
                return;
            }
            double newSl = stopLossSpinner   != null && stopLossSpinner.getValue()   != null
                    ? stopLossSpinner.getValue()   : 0.0;
            double newTp = takeProfitSpinner != null && takeProfitSpinner.getValue() != null
                    ? takeProfitSpinner.getValue() : 0.0;

            System.out.println("═══════════════════════════════════════════════════════════════");
            System.out.println("📝 Applying changes to pending order #" + modifyTicket);
            System.out.println("   New Price: " + enteredPrice);
            System.out.println("   New SL: " + newSl);
            System.out.println("   New TP: " + newTp);
            System.out.println("═══════════════════════════════════════════════════════════════");

            PendingModifyHandler cb = onModifyAction;
            final double fp = enteredPrice, fSl = newSl, fTp = newTp;
            closeDialog();
            // The callback runs on the FX thread after the close request. Empty SL/TP spinners are
            // passed as 0.0.
            if (cb != null) Platform.runLater(() -> cb.apply(fp, fSl, fTp));

        } catch (Exception e) {
            e.printStackTrace();
            showError("Modify Error", e.getMessage());
        }
    }

    /** Sends the order payload through TradingIntegrationManager. */
    private boolean sendToBrokerViaIntegration(Map<String, Object> orderData) {
        // Returns false on a missing manager or an exception, so callers treat both as a send
        // failure.
        try {
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            if (manager == null) {
                System.err.println("TradingIntegrationManager instance is null");
                return false;
            }
            boolean sent = manager.sendTradeExecution(orderData);
            if (sent) {
                com.zalronix.sound.JournalManager.getInstance().logOrderSent(String.valueOf(orderData.getOrDefault("orderType", orderData.get("type"))),
                        (String) orderData.get("symbol"), (Double) orderData.get("volume"), (Double) orderData.get("price"));
                System.out.println("📤 Trade sent to Broker Admin WebSocket");
                System.out.println("   Awaiting database confirmation...");
            } else {
                System.err.println("❌ sendTradeExecution returned false - Trade NOT sent!");
            }
            return sent;
        } catch (Exception e) {
            System.err.println("Failed to send via Integration: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // Adds the trade directly to the local trades display.
    private void addToLocalTrades(Map<String, Object> orderData) {
        try {
            BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
            if (bottomTabs != null) {
                String ticket = (String) orderData.get("orderId");
                bottomTabs.addTradeDirectly(
                        ticket,
                        java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")),
                        ((String) orderData.get("type")).toLowerCase(),
                        (Double) orderData.get("volume"),
                        (String) orderData.get("symbol"),
                        (Double) orderData.get("price"),
                        (Double) orderData.get("stopLoss"),
                        (Double) orderData.get("takeProfit"),
                        0.0,
                        0.0,
                        0.0
                );
                System.out.println("✅ Trade added to local display: " + ticket);
            }
        } catch (Exception e) {
            System.err.println("Error adding to local trades: " + e.getMessage());
        }
    }

    private void updateMarginAfterTrade(double volume, double price) {
        try {
            // Calculate margin used (approx: 1 lot * 100,000 * price / leverage)
            // Default leverage 1:100
            double leverage = 100.0;
            double marginUsed = (volume * 100000 * price) / leverage;

            System.out.println("💰 Margin Calculation:");
            System.out.println("   Volume: " + volume + " lots");
            System.out.println("   Price: " + price);
            System.out.println("   Leverage: 1:" + leverage);
            System.out.println("   Margin Used: $" + String.format("%.2f", marginUsed));

            // Update BottomTabsAreaController if it has margin display
            BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
            if (bottomTabs != null) {
                // Try to update margin if method exists
                try {
                    java.lang.reflect.Method updateMethod = bottomTabs.getClass().getMethod("updateMargin", double.class);
                    updateMethod.invoke(bottomTabs, marginUsed);
                } catch (NoSuchMethodException e) {
                    System.out.println("Note: updateMargin method not found in BottomTabs");
                }
            }

            // Alternative: Update via AccountInfoController if available
            try {
                Class<?> accountInfoClass = Class.forName("com.zalronix.controller.AccountInfoController");
                java.lang.reflect.Method getInstanceMethod = accountInfoClass.getMethod("getInstance");
                Object accountInfoController = getInstanceMethod.invoke(null);
                if (accountInfoController != null) {
                    java.lang.reflect.Method updateMarginMethod = accountInfoClass.getMethod("updateUsedMargin", double.class);
                    updateMarginMethod.invoke(accountInfoController, marginUsed);
                    System.out.println("✅ Margin updated in AccountInfo");
                }
            } catch (Exception ignored) {
                // AccountInfoController might not be available
            }

        } catch (Exception e) {
            System.err.println("Error calculating margin: " + e.getMessage());
        }
    }

    // ── Order dispatch ───────────────────────────────────────────────────

    /**
     * Builds an order payload map with defaults for a missing account number
     * ("101"), broker id (2), account id (101) and type ("MARKET"), plus a
     * random client order id and a timestamp.
     */
    private Map<String, Object> buildOrderPayload(String accountNumber,
                                                  Long brokerId,
                                                  Long accountId,
                                                  String symbol,
                                                  String side,
                                                  double volume,
                                                  Double price,
                                                  Double sl,
                                                  Double tp,
                                                  String type,
                                                  String comment) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("accountNumber", (accountNumber != null && !accountNumber.isBlank()) ? accountNumber.trim() : "101");
        p.put("brokerId", brokerId == null ? 2L : brokerId);
        p.put("accountId", accountId == null ? 101L : accountId);
        p.put("tenantId", this.currentTenantId);
        p.put("symbol", symbol);
        p.put("side", side);
        p.put("volume", volume);
        p.put("price", price);
        p.put("sl", sl);
        p.put("tp", tp);
        p.put("type", (type == null || type.isBlank()) ? "MARKET" : type);
        p.put("comment", comment == null ? "" : comment.trim());
        p.put("clientOrderId", "CLI-" + UUID.randomUUID());
        p.put("ts", Instant.now().toString());
        return p;
    }

    /**
     * Sends the payload via TradingIntegrationManager; if that fails, retries
     * with the payload serialized as JSON.
     */
    private boolean dispatchOrderViaIntegration(Map<String, Object> payload) {
        try {
            TradingIntegrationManager manager = TradingIntegrationManager.getInstance();
            if (manager == null) {
                System.err.println("TradingIntegrationManager instance is null");
                return false;
            }
            if (manager.sendTradeExecution(payload)) {
                return true;
            }
            return manager.sendOrderJson(toJson(payload));
        } catch (Throwable t) {
            System.err.println("dispatchOrderViaIntegration failed: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    private void showError(String title, String msg) {
        // Always queued to the FX thread, so it can be called from any thread; the alert appears
        // after work already queued.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(msg);
                alert.showAndWait();
            } catch (Exception ignored) { }
        });
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    // Decimal places for a symbol: from MarketWatch if available, else guessed from the name.
    private int getDecimalPlaces(String symbol) {
        if (symbol == null) return 5;
        
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                try {
                    java.lang.reflect.Method method = mw.getClass().getMethod("getDigitsForSymbol", String.class);
                    Object result = method.invoke(mw, symbol);
                    if (result instanceof Integer && (Integer) result > 0) {
                        return (Integer) result;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Method doesn't exist
                }
            }
        } catch (Exception ignored) { }
        
        // Fallback based on symbol type
        String upper = symbol.toUpperCase();
        // The first match wins here too. A null symbol already returned 5 above.
        if (upper.contains("JPY")) return 3;
        if (upper.contains("XAU") || upper.contains("GOLD")) return 2;
        if (upper.contains("XAG") || upper.contains("SILVER")) return 2;
        if (upper.contains("XPT") || upper.contains("XPD")) return 2;
        if (upper.contains("BTC") || upper.contains("ETH") || upper.contains("LTC") ||
                upper.contains("XRP") || upper.contains("DOT") || upper.contains("ADA")) return 2;
        if (upper.contains("US30") || upper.contains("US500") || upper.contains("US100") ||
                upper.contains("DAX") || upper.contains("FTSE") || upper.contains("NIKKEI")) return 2;
        return 5; // Standard 5-digit precision
    }

    private Double parseNullable(String text) {
        if (text == null || text.isBlank()) return null;
        try { return Double.parseDouble(text.trim()); } catch (Exception e) { return null; }
    }

    private static double clamp(double v, double lo, double hi) {
        // clamp(5, 10, 20) gives 10 and clamp(25, 10, 20) gives 20.
        return v < lo ? lo : Math.min(v, hi);
    }

    /** Minimal Map → JSON serializer. Numbers/booleans unquoted, everything
     *  else quoted, nested Maps/Collections inline. */
    public static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            sb.append('"').append(escape(e.getKey())).append('"').append(':');
            sb.append(valueToJson(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    private static String valueToJson(Object v) {
        if (v == null) return "null";
        // Numbers and booleans are written with String.valueOf, unquoted.
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map<?, ?> m) {
            @SuppressWarnings("unchecked")
            Map<String, Object> nested = (Map<String, Object>) m;
            return toJson(nested);
        }
        if (v instanceof Collection<?> c) {
            StringBuilder b = new StringBuilder();
            b.append('[');
            boolean f = true;
            for (Object o : c) {
                if (!f) b.append(',');
                f = false;
                b.append(valueToJson(o));
            }
            b.append(']');
            return b.toString();
        }
        return "\"" + escape(String.valueOf(v)) + "\"";
    }

    private static String escape(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. A null key becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ── Host wiring ────────────────

    public void setDialogReference(Dialog<ButtonType> dialog) {
        this.dialogReference = dialog;
        try {
            if (this.dialogReference != null) {
                DialogPane dp = this.dialogReference.getDialogPane();
                // Remove the pane and content padding.
                dp.setStyle("-fx-padding: 0;");
                if (dp.getContent() instanceof javafx.scene.layout.Region content) {
                    // Only Region content supports the padding style; other content is left as it
                    // is.
                    content.setStyle("-fx-padding: 0;");
                }
                refreshWindowTitle();

                // Hide the default dialog buttons.
                List<ButtonType> toRemove = new ArrayList<>(dp.getButtonTypes());
                for (ButtonType bt : toRemove) {
                    Node n = dp.lookupButton(bt);
                    if (n != null) {
                        n.setVisible(false);
                        n.setManaged(false);
                    }
                }
                // Hide the button bar once the skin exists, then resize.
                Platform.runLater(() -> {
                    try {
                        Node bar = dp.lookup(".button-bar");
                        if (bar != null) {
                            bar.setVisible(false);
                            bar.setManaged(false);
                        }
                    } catch (Exception ignored) {}
                    resizeToContent();
                });
            }
        } catch (Exception ignored) {}
        if (tickChartCanvas != null) drawTickChart();
        resizeToContent();
    }

    /** Updates the dialog title and header labels for the current symbol and mode:
     *  "Order: SYMBOL" / "New Order", or "Modify Pending Order: SYMBOL" /
     *  "Modify Pending Order" when no symbol is set. */
    private void refreshWindowTitle() {
        try {
            if (dialogReference == null) return;
            String sym = (currentSymbol == null || currentSymbol.isBlank())
                    ? "" : currentSymbol;
            String title;
            // In modify mode the eyebrow and title stay "Modify" even without a symbol.
            if (modifyMode) {
                title = sym.isEmpty() ? "Modify Pending Order" : "Modify Pending Order: " + sym;
            } else {
                title = sym.isEmpty() ? "New Order" : "Order: " + sym;
            }
            dialogReference.setTitle(title);
            if (headerEyebrow != null) headerEyebrow.setText(modifyMode ? "MODIFY PENDING ORDER" : "NEW ORDER");
            if (headerTitle != null) headerTitle.setText(dialogReference.getTitle());
        } catch (Exception ignored) { /* best-effort */ }
    }

    /** No-op. */
    public void setDialogStage(Stage stage) {
    }

    public void setSymbol(String sym) {
        this.currentSymbol = sym;
        if (symbolComboBox != null) symbolComboBox.setValue(sym);
        // Re-points immediately if a panel exists. The deferred call repeats it after any events
        // already queued for this pulse.
        syncDomPanelSymbol(); // re-point a live DOM panel at the new symbol
        bidSeries.clear(); askSeries.clear(); timeSeries.clear();
        Platform.runLater(() -> {
            syncDomPanelSymbol();
            updatePricesNow();
            refreshPendingHint();
            validateButtons();
            refreshWindowTitle();
        });
    }

    /** No-op. */
    public void setMarketWatchController(MarketWatchAreaController mw) { }

    /** No-op. */
    public void setBottomTabsController(BottomTabsAreaController bt) { }

    /**
     * This overload leaves the account id and tenant unchanged.
     */
    public void setCurrentAccount(String accountNumber, Long brokerId) {
        this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId = brokerId;
    }

    public void setCurrentAccount(String accountNumber, Long brokerId, Long accountId) {
        this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId = brokerId;
        this.currentAccountId = accountId;
    }

    /** Same as above but also sets the tenant. */
    public void setCurrentAccount(String accountNumber, Long brokerId, Long accountId, Long tenantId) {
        this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId = brokerId;
        this.currentAccountId = accountId;
        this.currentTenantId = tenantId;
    }

    public void setCurrentAccountId(Long accountId) {
        this.currentAccountId = accountId;
    }

    public void closeDialog() {
        // Repeated calls return here. isClosing also makes the price listener drop ticks that
        // arrive before it is removed.
        if (isClosing) return;
        isClosing = true;
        if (priceTimer != null) { priceTimer.stop(); priceTimer = null; }
        if (priceListener != null) {
            try {
                MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
                if (mw != null) mw.removePriceUpdateListener(priceListener);
            } catch (Exception ignored) { }
            priceListener = null;
        }
        bidSeries.clear(); askSeries.clear(); timeSeries.clear();
        // The close is queued, so callbacks queued after this call run after the dialog is closed.
        Platform.runLater(() -> { try { if (dialogReference != null) dialogReference.close(); } catch (Exception ignored) {} });
    }

    public void setAccountNumber(String a) { this.currentAccount = a == null ? "" : a.trim(); }

    public void setAccountId(Long id) { this.currentAccountId = id; }

    /** Re-tiers the dialog's prices on a tier change; unregisters itself once the dialog is gone. */
    private static final class TierListener implements Runnable {
        /**
         * The hub holds this listener, not the controller, so a dropped dialog can still be
         * collected.
         */
        private final java.lang.ref.WeakReference<NewOrderDialogController> ref;
        TierListener(NewOrderDialogController c) { this.ref = new java.lang.ref.WeakReference<>(c); }
        @Override public void run() {
            NewOrderDialogController c = ref.get();
            // Cleanup happens on the first tier change after the controller is gone. Until then
            // the listener stays registered with the hub.
            if (c == null) { com.zalronix.audio.MarketDataHub.removeTierListener(this); return; }   // dialog gone — clean up
            c.applyVolumeTier();
        }
    }
}
