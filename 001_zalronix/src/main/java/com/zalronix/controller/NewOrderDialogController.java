/*
 * Runs a JavaFX order-entry dialog that sends market orders, places limit and stop pending orders,
 * or edits and deletes an existing pending order. initialize wires the symbol combo, the
 * order-group sidebar, the panel toggles, the spinners and the buttons, then subscribes to price
 * ticks from MarketWatchAreaController. Each tick for the shown symbol goes through pushTick,
 * which updates bid and ask, the rolling 120-point series, the tick-chart canvas, the DOM ladder
 * and which buttons are enabled. Orders are built as maps and passed to
 * TradingIntegrationManager.sendTrade, and a successful send ends in closeDialog, which
 * unsubscribes the listener. setDialogReference must be called for resizing and titles to work,
 * and enterModifyPendingMode repurposes the already initialized form.
 */
package com.zalronix.controller;

import com.zalronix.chart.connection.TradingIntegrationManager;
import com.zalronix.chart.depth.DomPanel;
import com.zalronix.sound.SoundManager;
import com.zalronix.model.SymbolInfo;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

public class NewOrderDialogController implements Initializable {

    @FXML private ComboBox<String> symbolComboBox;

    @FXML private ToggleButton typeMarketBtn;
    @FXML private ToggleButton typeLimitBtn;
    @FXML private ToggleButton typeStopBtn;

    // === PANEL TOGGLES ===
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

    // === MODE SHIFT: tick chart pane + DOM pane ===
    @FXML private VBox leftTickPane;
    @FXML private VBox domPane;

    // === MODE SHIFT: section swaps (market buttons row <-> pending row) ===
    @FXML private HBox marketButtonsRow;
    @FXML private HBox pendingButtonRow;

    @FXML private Spinner<Double> pendingPriceSpinner;
    @FXML private Label priceLabelField;

    @FXML private Canvas tickChartCanvas;

    /**
     * Null until setDialogReference is called; resizeToContent and refreshWindowTitle do nothing
     * while it is null.
     */
    private Dialog<ButtonType> dialogReference;
    /**
     * Decides which incoming ticks are accepted, which digit count formats prices and which
     * instrument the DOM ladder shows; it stays EURUSD until the combo, setSymbol or
     * enterModifyPendingMode changes it.
     */
    private String currentSymbol = "EURUSD";
    private String currentAccount = "";
    private Long currentBrokerId = 2L;
    private Long currentAccountId = 101L;
    /**
     * Written as the tenantId entry by buildOrderPayload and stays null unless the four-argument
     * setCurrentAccount sets it.
     */
    private Long currentTenantId = null;

    /**
     * Cap on each price series. pushTick removes index 0 once a list holds 120 entries, so each
     * list keeps at most 120 entries.
     */
    private static final int MAX_TICKS = 120;
    /**
     * The bid, ask and time lists are parallel, so the same index holds one tick's bid, ask and
     * timestamp. They are always appended and cleared together, which keeps them the same length.
     */
    private final List<Double> bidSeries = new ArrayList<>();
    private final List<Double> askSeries = new ArrayList<>();
    private final List<Long> timeSeries = new ArrayList<>();

    /**
     * Zero means that no price has been seen yet, and many checks treat a value greater than zero
     * as a known price.
     */
    private double currentBid = 0.0;
    private double currentAsk = 0.0;

    /**
     * Set once by closeDialog and never reset. The tick listener checks it before and after moving
     * to the FX thread, so ticks queued just before closing are dropped.
     */
    private boolean isClosing = false;
    private AnimationTimer priceTimer;
    /**
     * Kept so that closeDialog can pass this same instance to removePriceUpdateListener; a new
     * lambda would not match.
     */
    private MarketWatchAreaController.PriceUpdateListener priceListener;

    private static final String MARKET = "Market Execution";

    // === ORDER TYPE MODEL ===
    // The sidebar buttons pick an ORDER GROUP (Market / Limit / Stop); the
    // BUY/SELL buttons decide the side. "Limit" => Buy Limit / Sell Limit,
    //                                   "Stop"  => Buy Stop / Sell Stop.
    private static final String BUY_LIMIT = "Buy Limit";
    private static final String SELL_LIMIT = "Sell Limit";
    private static final String BUY_STOP = "Buy Stop";
    private static final String SELL_STOP = "Sell Stop";

    // ---- Order-group identifiers stored on the sidebar ToggleButtons userData
    private static final String GROUP_MARKET = "Market";
    private static final String GROUP_LIMIT = "Limit";
    private static final String GROUP_STOP = "Stop";

    // Currently selected order group (Market / Limit / Stop)
    private String typeGroup = GROUP_MARKET;

    // === DOM PANEL ===
    private DomPanel domPanel;

    // === MODIFY / DELETE PENDING-ORDER MODE ===
    private boolean  modifyMode        = false;
    /**
     * Modify-mode state that enterModifyPendingMode fills in. modifySide comes from the order-type
     * prefix, and modifyOriginalPrice lets validateButtons accept an unchanged price.
     */
    private String   modifyTicket      = null;
    private String   modifyOrderType   = null;
    private String   modifySide        = null;
    private double   modifyOriginalPrice = 0.0;
    /**
     * Callbacks from the owner of the pending order. They are run on the FX thread after the
     * dialog's close has been queued.
     */
    private Runnable onDeleteAction    = null;
    private PendingModifyHandler onModifyAction = null;

    // Side-bar button styles
    private static final String SIDE_BTN_NORMAL   =
            "-fx-background-color: transparent; -fx-text-fill: #333333; " +
                    "-fx-font-size: 12px; -fx-padding: 7 10; -fx-background-radius: 3; " +
                    "-fx-cursor: hand;";
    private static final String SIDE_BTN_HOVER    =
            "-fx-background-color: #ECECEC; -fx-text-fill: #333333; " +
                    "-fx-font-size: 12px; -fx-padding: 7 10; -fx-background-radius: 3; " +
                    "-fx-cursor: hand;";
    /**
     * applySideButtonLook checks selection before hover, so a selected button keeps this look
     * while the pointer is over it.
     */
    private static final String SIDE_BTN_SELECTED =
            "-fx-background-color: #E3EEF9; -fx-text-fill: #1A4F82; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 7 10; " +
                    "-fx-background-radius: 3; -fx-cursor: hand;";

    // Side-bar icon colours.
    private static final String ICON_NORMAL   = "#6B7280";   // slatey gray
    /**
     * Fill colours for the SVGPath graphic of each sidebar button, chosen by selection state only.
     */
    private static final String ICON_SELECTED = "#1A4F82";   // selected accent

    /**
     * Boolean keys in the user preferences node for this class's package. The tick panel defaults
     * to shown and the DOM panel to hidden when no value is stored.
     */
    private static final String PREF_KEY_PANEL_TICK = "newOrderPanelTick";
    private static final String PREF_KEY_PANEL_DOM  = "newOrderPanelDom";

    // === Column widths ===
    private static final double W_SIDEBAR = 168.0;
    /**
     * resizeToContent adds the sidebar and form widths to the width of each optional pane that is
     * managed. With the tick chart on and the DOM off the width is 168+340+310 = 818, and with
     * both on it is 1148.
     */
    private static final double W_FORM    = 340.0;
    private static final double W_TICK    = 310.0;
    private static final double W_DOM     = 330.0;

    /**
     * Fixed height used whichever optional panes are shown.
     */
    private static final double H_DIALOG  = 430.0;

    /**
     * Stored volume in lots. Values outside 0.01–100, the volume spinner's bounds, are refused on
     * save and replaced by 0.10 on load.
     */
    private static final String PREF_KEY_LAST_VOLUME = "lastOrderVolume";
    private static final double DEFAULT_VOLUME = 0.10;

    // ---------------- lifecycle ----------------

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Order matters here. The spinners exist before setupButtons runs validateButtons, and
        // toggleForOrderType(true) sets up the market layout before startPriceUpdates seeds the
        // first price and revalidates.
        setupSymbolComboBox();
        setupTypeSidebar();
        setupPanelToggles();
        setupSpinners();
        setupButtons();
        initTickChartBindings();
        toggleForOrderType(true);

        startPriceUpdates();

        // Deferred so the symbol-specific step is applied after initialization finishes. It
        // replaces the spinner value factories built in setupSpinners with ones that use the
        // instrument's step and decimal count.
        Platform.runLater(this::updatePriceSpinnerStep);
    }

    private void setupSymbolComboBox() {
        try {
            MarketWatchAreaController mwc = MarketWatchAreaController.getInstance();
            // Uses the MarketWatch symbol list when an instance exists. Otherwise, or if the call
            // throws, a fixed list of five symbols is used.
            String[] symbols = mwc != null
                    ? mwc.getAvailableSymbols()
                    : new String[]{"EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "BTCUSD"};
            symbolComboBox.getItems().setAll(symbols);
        } catch (Exception e) {
            symbolComboBox.getItems().setAll("EURUSD", "GBPUSD", "USDJPY", "XAUUSD", "BTCUSD");
        }

        // Set before the action handler is attached, so selecting the initial symbol triggers none
        // of the refresh steps below.
        symbolComboBox.setValue(currentSymbol);
        // On a symbol change, currentSymbol is updated first so the DOM sync and tick filter use
        // it. The series are cleared so the chart does not mix two instruments, one snapshot seeds
        // a new price, and the pending price is reset to 0 because a level for the old instrument
        // has no meaning here.
        symbolComboBox.setOnAction(e -> {
            currentSymbol = symbolComboBox.getValue();
            syncDomPanelSymbol();
            bidSeries.clear();
            askSeries.clear();
            timeSeries.clear();
            updatePricesNow();
            refreshPendingHint();
            updatePriceSpinnerStep();
            if (pendingPriceSpinner != null && pendingPriceSpinner.getValueFactory() != null) {
                pendingPriceSpinner.getValueFactory().setValue(0.0);
            }
            refreshWindowTitle();
            validateButtons();
        });
    }

    // ============= ORDER TYPE SIDEBAR =============

    private void styleSideButton(ToggleButton btn) {
        // Applies the look once, then again on every change of selection or hover. A null button
        // is ignored so optional FXML nodes can be passed in.
        if (btn == null) return;
        applySideButtonLook(btn);
        btn.selectedProperty().addListener((o, ov, nv) -> applySideButtonLook(btn));
        btn.hoverProperty().addListener((o, ov, nv) -> applySideButtonLook(btn));
    }

    /**
     * Only an SVGPath graphic is recoloured. Any other graphic keeps its colours, and the text
     * style still changes.
     */
    private void applySideButtonLook(ToggleButton btn) {
        boolean sel = btn.isSelected();
        btn.setStyle(sel ? SIDE_BTN_SELECTED :
                (btn.isHover() ? SIDE_BTN_HOVER : SIDE_BTN_NORMAL));
        if (btn.getGraphic() instanceof SVGPath sp) {
            sp.setFill(Color.web(sel ? ICON_SELECTED : ICON_NORMAL));
        }
    }

    /**
     * The three group buttons share one ToggleGroup. Each button's userData holds the group id
     * that the selection listener copies into typeGroup.
     */
    private void setupTypeSidebar() {
        ToggleGroup group = new ToggleGroup();

        if (typeMarketBtn != null) {
            typeMarketBtn.setToggleGroup(group);
            typeMarketBtn.setUserData(GROUP_MARKET);
        }
        if (typeLimitBtn != null) {
            typeLimitBtn.setToggleGroup(group);
            typeLimitBtn.setUserData(GROUP_LIMIT);
        }
        if (typeStopBtn != null) {
            typeStopBtn.setToggleGroup(group);
            typeStopBtn.setUserData(GROUP_STOP);
        }

        // A ToggleGroup lets the user clear the selection by clicking the selected button.
        // Reselecting the old toggle keeps exactly one group active.
        group.selectedToggleProperty().addListener((obs, oldT, newT) -> {
            if (newT == null) {
                if (oldT != null) group.selectToggle(oldT);
                return;
            }
            typeGroup = String.valueOf(newT.getUserData());
            // Only the Market group shows the BUY/SELL row; Limit and Stop both switch to the
            // pending row and price field.
            toggleForOrderType(GROUP_MARKET.equals(typeGroup));
        });

        // Apply initial look + wire hover/selected styles.
        styleSideButton(typeMarketBtn);
        styleSideButton(typeLimitBtn);
        styleSideButton(typeStopBtn);

        // Default to "Market"
        typeGroup = GROUP_MARKET;
        if (typeMarketBtn != null) typeMarketBtn.setSelected(true);
    }

    // ============= PANEL TOGGLES + MODE MORPH =============

    private boolean loadPanelPref(String key, boolean def) {
        // Any failure of the preference store, such as a security restriction, returns the given
        // default.
        try {
            return Preferences.userNodeForPackage(NewOrderDialogController.class)
                    .getBoolean(key, def);
        } catch (Exception ignored) { return def; }
    }

    /**
     * Write failures are dropped; the panel state then just does not persist.
     */
    private void savePanelPref(String key, boolean value) {
        try {
            Preferences.userNodeForPackage(NewOrderDialogController.class)
                    .putBoolean(key, value);
        } catch (Exception ignored) { /* ignore */ }
    }

    /**
     * Each listener is attached before the stored state is restored, so restoring true shows the
     * panel and saves the value again. Restoring false on an unselected toggle fires no change, so
     * the hide calls below are made explicitly.
     */
    private void setupPanelToggles() {
        styleSideButton(tickChartToggle);
        styleSideButton(domToggle);

        boolean tickPref = loadPanelPref(PREF_KEY_PANEL_TICK, true);
        boolean domPref  = loadPanelPref(PREF_KEY_PANEL_DOM, false);

        if (domToggle != null) {
            domToggle.selectedProperty().addListener((obs, ov, nv) -> {
                showDomPanel(nv);
                savePanelPref(PREF_KEY_PANEL_DOM, nv);
            });
            domToggle.setSelected(domPref);
        }
        // Hides the DOM pane whenever it will not be shown, whatever the FXML default visibility
        // is.
        if (!domPref || domToggle == null) showDomPanel(false);

        if (tickChartToggle != null) {
            tickChartToggle.selectedProperty().addListener((obs, ov, nv) -> {
                showTickPanel(nv);
                savePanelPref(PREF_KEY_PANEL_TICK, nv);
            });
            tickChartToggle.setSelected(tickPref);
            if (!tickPref) showTickPanel(false);
        } else {
            showTickPanel(false);
        }
    }

    /**
     * Setting managed to false takes the pane out of layout, which is what resizeToContent checks
     * when adding W_TICK. The chart is redrawn on show so it reflects ticks received while hidden.
     */
    private void showTickPanel(boolean visible) {
        if (leftTickPane != null) {
            leftTickPane.setVisible(visible);
            leftTickPane.setManaged(visible);
        }
        if (visible) drawTickChart();
        resizeToContent();
    }

    /**
     * The DomPanel is built on the first show and reused afterwards; hiding keeps the instance. If
     * building fails the pane is still made visible but stays empty.
     */
    private void showDomPanel(boolean visible) {
        if (domPane == null) return;

        if (visible) {
            if (domPanel == null) {
                domPanel = buildDomPanel();
                if (domPanel != null) {
                    VBox.setVgrow(domPanel, Priority.ALWAYS);
                    domPane.getChildren().setAll(domPanel);
                    // The panel's own close button unchecks the toggle, and the toggle listener
                    // then hides the pane and saves false.
                    domPanel.setOnCloseAction(() -> {
                        if (domToggle != null) domToggle.setSelected(false);
                    });
                }
            }
            if (domPanel != null) {
                syncDomPanelSymbol();
                // Gives the ladder the latest quote at once instead of waiting for the next tick,
                // but only when both sides are known.
                if (currentBid > 0 && currentAsk > 0) {
                    domPanel.updatePrices(currentBid, currentAsk);
                }
            }
        }
        domPane.setVisible(visible);
        domPane.setManaged(visible);
        resizeToContent();
    }

    /**
     * Build the DOM panel for the current symbol.
     */
    private DomPanel buildDomPanel() {
        // The tick size is one unit of the last digit: 5 digits gives 0.00001 and 3 digits gives
        // 0.001. On any exception null is returned and showDomPanel leaves the pane empty.
        try {
            int digits = getDecimalPlaces(currentSymbol);
            double tick = 1.0 / Math.pow(10, digits);
            return new DomPanel(currentSymbol, digits, tick, getContractSizeFor(currentSymbol));
        } catch (Exception e) {
            System.err.println("❌ Could not build DOM panel: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the DOM panel connected to the same instrument the popup's
     * symbol combo shows. Called whenever {@link #currentSymbol}
     * changes (combo selection, setSymbol, or before each tick).
     *
     * When the symbol differs from the panel's, the panel is re-pointed to
     * the new symbol with its digits, tick size and contract size.
     */
    private void syncDomPanelSymbol() {
        try {
            if (domPanel == null) return;
            if (currentSymbol == null || currentSymbol.isBlank()) return;
            // Returns early when the symbol is unchanged. pushTick calls this before every tick,
            // so the ladder is only re-pointed when the symbol really differs.
            if (currentSymbol.equals(domPanel.getSymbol())) return;

            int digits = getDecimalPlaces(currentSymbol);
            double tick = 1.0 / Math.pow(10, digits);
            domPanel.setInstrument(
                    currentSymbol,
                    digits,
                    tick,
                    getContractSizeFor(currentSymbol));
            System.out.println("🔁 DOM panel re-pointed at " + currentSymbol);
        } catch (Exception e) {
            System.err.println("❌ DOM symbol sync failed: " + e.getMessage());
        }
    }

    /**
     * Reads the contract size for an instrument from the MarketWatch
     * SymbolInfo; returns 100,000 if the symbol info or a positive
     * contract size is not available.
     */
    private double getContractSizeFor(String symbol) {
        // Two levels of fallback: a missing MarketWatch, missing SymbolInfo or any exception
        // returns 100,000.
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw == null) return 100_000.0;
            SymbolInfo info = mw.getSymbolInfo(symbol);
            if (info == null) return 100_000.0;
            try {
                // Looked up by reflection, so SymbolInfo needs no compile-time getContractSize.
                // Any Number above zero is used; an Integer 100 gives 100.0, while zero, a
                // negative value or a non-number falls back.
                Object result = info.getClass().getMethod("getContractSize").invoke(info);
                if (result instanceof Number n && n.doubleValue() > 0) {
                    return n.doubleValue();
                }
            } catch (Exception ignore) {
                // accessor absent — default fallback
            }
            return 100_000.0;
        } catch (Exception e) {
            return 100_000.0;
        }
    }

    private void resizeToContent() {
        // Deferred so that managed flags changed in the same handler are read after they settle.
        // Min, pref and max are all set to the same w by h, which pins the pane to that size, and
        // sizeToScene then fits the window around it.
        Platform.runLater(() -> {
            try {
                if (dialogReference == null) return;
                DialogPane pane = dialogReference.getDialogPane();
                if (pane == null) return;
                double w = W_SIDEBAR + W_FORM
                        + ((leftTickPane != null && leftTickPane.isManaged()) ? W_TICK : 0)
                        + ((domPane != null && domPane.isManaged()) ? W_DOM : 0);
                double h = H_DIALOG;
                pane.setMinSize(w, h);
                pane.setPrefSize(w, h);
                pane.setMaxSize(w, h);
                Window win = pane.getScene() != null ? pane.getScene().getWindow() : null;
                if (win != null) win.sizeToScene();
            } catch (Exception ignore) { /* ignore */ }
        });
    }

    /**
     * Public and static so other callers can reuse the remembered lot size without an open dialog;
     * a stored 250.0 or 0.0 gives 0.10.
     */
    public static double getLastOrderVolume() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(NewOrderDialogController.class);
            double saved = prefs.getDouble(PREF_KEY_LAST_VOLUME, DEFAULT_VOLUME);
            if (saved < 0.01 || saved > 100.0) return DEFAULT_VOLUME;
            return saved;
        } catch (Exception e) {
            return DEFAULT_VOLUME;
        }
    }

    private double loadLastVolume() {
        return getLastOrderVolume();
    }

    /**
     * A volume outside 0.01–100 is ignored, leaving the previous stored value in place.
     */
    public static void saveLastOrderVolume(double volume) {
        try {
            if (volume < 0.01 || volume > 100.0) return;
            Preferences prefs = Preferences.userNodeForPackage(NewOrderDialogController.class);
            prefs.putDouble(PREF_KEY_LAST_VOLUME, volume);
        } catch (Exception ignore) { /* ignore */ }
    }

    private void saveLastVolume(double volume) {
        saveLastOrderVolume(volume);
    }

    /**
     * Builds the volume, SL, TP and pending-price spinners with a fixed 0.0001 step and five
     * decimals. applySpinnerSettings later replaces the three price factories with
     * instrument-specific ones.
     */
    private void setupSpinners() {
        double lastVolume = loadLastVolume();

        // Range 0.01–100 lots in steps of 0.01, starting from the last saved volume.
        volumeSpinner.setValueFactory(
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.01, 100.0, lastVolume, 0.01));
        volumeSpinner.setEditable(true);
        volumeSpinner.valueProperty().addListener((obs, ov, nv) -> {
            validateButtons();
            // In modify mode the volume is the existing order's and is locked, so it is not saved
            // as the user's preferred size.
            if (!modifyMode && nv != null && nv > 0) {
                saveLastVolume(nv);
            }
        });

        // Zero means no stop loss; executeMarket and handlePlacePending send 0.0 for any value
        // that is not above zero.
        SpinnerValueFactory.DoubleSpinnerValueFactory slFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, 0.0, 0.0001);
        // Shows five decimals. Text that does not parse becomes 0.0 rather than raising an error.
        slFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return "0.00000";
                return String.format("%.5f", value);
            }
            @Override
            public Double fromString(String s) {
                try { return Double.parseDouble(s); }
                catch (Exception e) { return 0.0; }
            }
        });
        stopLossSpinner.setValueFactory(slFactory);
        stopLossSpinner.setEditable(true);
        // A first small step away from zero jumps to the current bid.
        stopLossSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // A step up from zero lands in the range above 0 and below 1, for example 0 to 0.0001.
            // It is replaced by the current bid so the user starts near the market instead of
            // climbing from zero. Typed values of 1.0 or more are kept, and the change is deferred
            // because it edits the value inside its own change listener.
            if (oldVal != null && oldVal == 0.0 && newVal != null && newVal > 0 && newVal < 1.0) {
                if (currentBid > 0) {
                    Platform.runLater(() -> stopLossSpinner.getValueFactory().setValue(currentBid));
                }
            }
        });
        // Focusing an empty SL field prefills the current bid when one is known.
        stopLossSpinner.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
            if (newFocused && stopLossSpinner.getValue() == 0.0 && currentBid > 0) {
                Platform.runLater(() -> stopLossSpinner.getValueFactory().setValue(currentBid));
            }
        });

        // Same setup as the stop-loss factory; zero means no take profit.
        SpinnerValueFactory.DoubleSpinnerValueFactory tpFactory =
                new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, 0.0, 0.0001);
        tpFactory.setConverter(new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return "0.00000";
                return String.format("%.5f", value);
            }
            @Override
            public Double fromString(String s) {
                try { return Double.parseDouble(s); }
                catch (Exception e) { return 0.0; }
            }
        });
        takeProfitSpinner.setValueFactory(tpFactory);
        takeProfitSpinner.setEditable(true);
        // A first small step away from zero jumps to the current ask.
        takeProfitSpinner.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Mirror of the stop-loss rule, but it jumps to the ask.
            if (oldVal != null && oldVal == 0.0 && newVal != null && newVal > 0 && newVal < 1.0) {
                if (currentAsk > 0) {
                    Platform.runLater(() -> takeProfitSpinner.getValueFactory().setValue(currentAsk));
                }
            }
        });
        // Focusing an empty TP field prefills the current ask.
        takeProfitSpinner.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
            if (newFocused && takeProfitSpinner.getValue() == 0.0 && currentAsk > 0) {
                Platform.runLater(() -> takeProfitSpinner.getValueFactory().setValue(currentAsk));
            }
        });

        // The pending price is optional in the layout. Each change revalidates because which
        // pending side is allowed depends on where the price sits relative to bid and ask.
        if (pendingPriceSpinner != null) {
            SpinnerValueFactory.DoubleSpinnerValueFactory ppFactory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, 0.0, 0.0001);
            ppFactory.setConverter(new StringConverter<Double>() {
                @Override
                public String toString(Double value) {
                    if (value == null) return "0.00000";
                    return String.format("%.5f", value);
                }
                @Override
                public Double fromString(String s) {
                    try { return Double.parseDouble(s); }
                    catch (Exception e) { return 0.0; }
                }
            });
            pendingPriceSpinner.setValueFactory(ppFactory);
            pendingPriceSpinner.setEditable(true);
            pendingPriceSpinner.valueProperty().addListener((obs, ov, nv) -> validateButtons());
        }
    }

    /**
     * Binds BUY and SELL to market execution. The two pending buttons serve double duty, and
     * modifyMode is checked at click time to decide between placing an order and editing or
     * deleting one.
     */
    private void setupButtons() {
        System.out.println("[NewOrderDialogController] setupButtons(): " +
                "buy=" + (buyButton != null) +
                ", sell=" + (sellButton != null) +
                ", pendingSell=" + (pendingSellButton != null) +
                ", pendingBuy=" + (pendingBuyButton != null));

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
        if (pendingSellButton != null) {
            pendingSellButton.setOnAction(e -> {
                // In modify mode this button carries the "Delete Order" text set by
                // enterModifyPendingMode.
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
                // In modify mode this button carries the "Modify Order" text and applies the
                // edited price, SL and TP.
                if (modifyMode) {
                    System.out.println("[NewOrderDialogController] MODIFY ORDER clicked (#" + modifyTicket + ")");
                    handleModifyPendingApply();
                } else {
                    System.out.println("[NewOrderDialogController] PENDING BUY clicked");
                    handlePlacePending("BUY");
                }
            });
        }

        // Sets the initial enabled state after the handlers are bound.
        validateButtons();

        // These focus listeners only log focus and disabled state; they change nothing.
        if (buyButton != null) {
            buyButton.focusedProperty().addListener((obs, ov, f) ->
                    System.out.println("[NewOrderDialogController] BUY focused=" + f +
                            ", disabled=" + buyButton.isDisable()));
        }
        if (sellButton != null) {
            sellButton.focusedProperty().addListener((obs, ov, f) ->
                    System.out.println("[NewOrderDialogController] SELL focused=" + f +
                            ", disabled=" + sellButton.isDisable()));
        }
        if (pendingSellButton != null) {
            pendingSellButton.focusedProperty().addListener((obs, ov, f) ->
                    System.out.println("[NewOrderDialogController] PENDING SELL focused=" + f +
                            ", disabled=" + pendingSellButton.isDisable()));
        }
        if (pendingBuyButton != null) {
            pendingBuyButton.focusedProperty().addListener((obs, ov, f) ->
                    System.out.println("[NewOrderDialogController] PENDING BUY focused=" + f +
                            ", disabled=" + pendingBuyButton.isDisable()));
        }
    }

    /**
     * Fixes the canvas at 288 by 360. drawTickChart derives its axis positions from these sizes.
     */
    private void initTickChartBindings() {
        if (tickChartCanvas == null) return;

        tickChartCanvas.setWidth(288);
        tickChartCanvas.setHeight(360);

        drawTickChart();
    }

    /**
     * Swaps between the BUY/SELL row and the pending row plus price field. Refreshing the hint
     * first and validating last keeps the label and buttons in step with the new group.
     */
    private void toggleForOrderType(boolean isMarketTab) {
        refreshExecutionHint();

        if (marketButtonsRow != null) {
            marketButtonsRow.setVisible(isMarketTab);
            marketButtonsRow.setManaged(isMarketTab);
        }
        if (pendingButtonRow != null) {
            pendingButtonRow.setVisible(!isMarketTab);
            pendingButtonRow.setManaged(!isMarketTab);
        }

        if (pendingPriceSpinner != null) {
            pendingPriceSpinner.setVisible(!isMarketTab);
            pendingPriceSpinner.setManaged(!isMarketTab);
            if (!isMarketTab) {
                updatePriceSpinnerStep();
                // Outside modify mode the pending price is reset to 0, so both pending buttons
                // stay disabled until a price is chosen. In modify mode the loaded price is kept.
                if (!modifyMode && pendingPriceSpinner.getValueFactory() != null) {
                    pendingPriceSpinner.getValueFactory().setValue(0.0);
                }
            }
        }
        if (priceLabelField != null) {
            priceLabelField.setVisible(!isMarketTab);
            priceLabelField.setManaged(!isMarketTab);
        }

        refreshPendingHint();
        validateButtons();
    }

    /**
     * Picks the price step and decimal count for the current symbol. It first asks MarketWatch by
     * reflection for getDigitsForSymbol and uses 10^-digits; without a positive Integer answer it
     * falls back to a table keyed on substrings of the symbol name.
     */
    private void updatePriceSpinnerStep() {
        if (currentSymbol == null) return;

        // Try to get digits from MarketWatchAreaController
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                try {
                    java.lang.reflect.Method m = mw.getClass().getMethod("getDigitsForSymbol", String.class);
                    Object result = m.invoke(mw, currentSymbol);
                    // A non-Integer or non-positive result falls through to the name-based table,
                    // and so do reflection failures other than a missing method, caught by the
                    // outer catch.
                    if (result instanceof Integer && ((Integer) result) > 0) {
                        int digits = (Integer) result;
                        double step = Math.pow(10, -digits);

                        System.out.println("✅ Got digits from MarketWatch: " + digits + " for " + currentSymbol);
                        applySpinnerSettings(step, digits);
                        return;
                    }
                } catch (NoSuchMethodException nsme) {
                    // Method doesn't exist, use fallback
                }
            }
        } catch (Exception e) {
            // Silent fallback
        }

        // Fallback: determine from symbol name

        String symbol = currentSymbol.toUpperCase();
        double step;
        int decimals;

        // The checks run in order, so a name containing both JPY and XAU gets the JPY values. In
        // this table the step need not equal one unit of the last decimal; the default FX case
        // steps 0.0001 while showing 5 decimals, and BTC steps 1.0 while showing 2.
        if (symbol.contains("JPY")) {
            step = 0.001;
            decimals = 3;
        } else if (symbol.contains("XAU") || symbol.contains("GOLD") ||
                symbol.contains("XAG") || symbol.contains("SILVER") ||
                symbol.contains("XPT") || symbol.contains("XPD")) {
            step = 0.01;
            decimals = 2;
        } else if (symbol.contains("BTC")) {
            step = 1.0;
            decimals = 2;
        } else if (symbol.contains("ETH")) {
            step = 0.1;
            decimals = 2;
        } else if (symbol.contains("US30") || symbol.contains("US500") ||
                symbol.contains("US100") || symbol.contains("DAX")) {
            step = 0.1;
            decimals = 2;
        } else {
            // Default for most FX pairs (EURUSD, GBPUSD, etc.)
            step = 0.0001;
            decimals = 5;
        }

        applySpinnerSettings(step, decimals);
    }


    /**
     * Rebuilds the pending, SL and TP value factories with the given step and a shared converter,
     * keeping each spinner's current value. With decimals 3 the format is "%.3f", so 147.25 shows
     * as 147.250. Listeners on the spinners' value properties stay attached across the swap.
     */
    private void applySpinnerSettings(double step, int decimals) {
        final String stepFormat = "%." + decimals + "f";

        StringConverter<Double> converter = new StringConverter<Double>() {
            @Override
            public String toString(Double value) {
                if (value == null) return String.format(stepFormat, 0.0);
                return String.format(stepFormat, value);
            }

            @Override
            public Double fromString(String s) {
                try { return Double.parseDouble(s); }
                catch (Exception e) { return 0.0; }
            }
        };

        // Update Pending Price Spinner
        if (pendingPriceSpinner != null) {
            double currentVal = pendingPriceSpinner.getValue() != null ? pendingPriceSpinner.getValue() : 0.0;

            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, currentVal, step) {
                        @Override
                        public void increment(int steps) {
                            Double current = getValue();
                            if ((current == null || current <= 0.0) && currentAsk > 0) {
                                setValue(currentAsk);
                            } else {
                                super.increment(steps);
                            }
                        }
                        @Override
                        public void decrement(int steps) {
                            Double current = getValue();
                            if ((current == null || current <= 0.0) && currentBid > 0) {
                                setValue(currentBid);
                            } else {
                                super.decrement(steps);
                            }
                        }
                    };
            factory.setConverter(converter);
            pendingPriceSpinner.setValueFactory(factory);
            pendingPriceSpinner.setEditable(true);
        }

        // Update Stop Loss Spinner
        if (stopLossSpinner != null) {
            double currentVal = stopLossSpinner.getValue() != null ? stopLossSpinner.getValue() : 0.0;
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, currentVal, step);
            factory.setConverter(converter);
            stopLossSpinner.setValueFactory(factory);
            stopLossSpinner.setEditable(true);
        }

        // Update Take Profit Spinner
        if (takeProfitSpinner != null) {
            double currentVal = takeProfitSpinner.getValue() != null ? takeProfitSpinner.getValue() : 0.0;
            SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                    new SpinnerValueFactory.DoubleSpinnerValueFactory(0.0, 999999.0, currentVal, step);
            factory.setConverter(converter);
            takeProfitSpinner.setValueFactory(factory);
            takeProfitSpinner.setEditable(true);
        }

        System.out.println("✅ All price spinners updated: step=" + step + ", decimals=" + decimals + " for " + currentSymbol);
    }

    /**
     * Shows the quote as "bid / ask" in priceLabel using the symbol's digits, for example 1.08510
     * / 1.08520. Until both sides are known the label keeps its previous text.
     */
    private void refreshPendingHint() {
        if (priceLabel != null && currentBid > 0 && currentAsk > 0) {
            String fmt = "%." + getDecimalPlaces(currentSymbol) + "f";
            priceLabel.setText(String.format(fmt + " / " + fmt, currentBid, currentAsk));
        }
    }

    // ---------------- BUTTON VALIDATION ----------------
    private void validateButtons() {
        // Modify mode locks market execution and always allows Delete. Modify is allowed when the
        // price is above zero and either equals the original within 1e-9 or sits on a valid side
        // for modifySide. A Buy Limit left at 1.0800 with bid now 1.0790 stays valid so SL/TP-only
        // edits work, while moving it to 1.0795 disables the button.
        if (modifyMode) {
            if (buyButton != null)  buyButton.setDisable(true);
            if (sellButton != null) sellButton.setDisable(true);
            if (pendingSellButton != null) pendingSellButton.setDisable(false);

            Double mPrice = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
            boolean unchanged = mPrice != null && modifyOriginalPrice > 0
                    && Math.abs(mPrice - modifyOriginalPrice) < 1e-9;
            boolean valid = mPrice != null && mPrice > 0 && (unchanged || isPendingSideValid(modifySide));
            if (pendingBuyButton != null) pendingBuyButton.setDisable(!valid);
            refreshExecutionHint();
            return;
        }

        // Market buttons need the Market group and a volume above zero. isPendingSideValid returns
        // false in the Market group, so pending buttons additionally need a non-market group and a
        // price on the correct side.
        boolean isMarket = GROUP_MARKET.equals(typeGroup);

        Double volume  = volumeSpinner  != null ? volumeSpinner.getValue()  : null;
        boolean volumeValid  = volume != null && volume > 0;
        boolean marketValid  = isMarket && volumeValid;

        Double price = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;

        boolean sellValid = volumeValid && isPendingSideValid("SELL");
        boolean buyValid  = volumeValid && isPendingSideValid("BUY");

        if (buyButton != null)  buyButton.setDisable(!marketValid);
        if (sellButton != null) sellButton.setDisable(!marketValid);
        if (pendingSellButton != null) pendingSellButton.setDisable(!sellValid);
        if (pendingBuyButton  != null) pendingBuyButton.setDisable(!buyValid);

        refreshExecutionHint();

        System.out.println("[NewOrderDialogController] validateButtons(): " +
                "group=" + typeGroup + ", vol=" + volume + ", price=" + price +
                " => BUY=" + (buyButton != null && !buyButton.isDisable()) +
                ", SELL=" + (sellButton != null && !sellButton.isDisable()) +
                ", PENDING_SELL=" + sellValid +
                ", PENDING_BUY=" + buyValid);
    }

    /**
     * Logs whether three of the buttons were injected.
     */
    public void _debugPing() {
        System.out.println("[NewOrderDialogController] _debugPing(): " +
                "controller alive. buy=" + (buyButton != null) +
                ", sell=" + (sellButton != null) +
                ", pendingBuy=" + (pendingBuyButton != null));
    }

    /**
     * Returns true if the trading integration is active or connected.
     */
    private boolean isIntegrationAvailable() {
        // True when the integration is active, or else when it is connected. A missing instance or
        // any Throwable counts as unavailable, so the order handlers show the "No Broker
        // Connection" dialog instead of sending.
        try {
            TradingIntegrationManager inst = TradingIntegrationManager.getInstance();
            if (inst == null) return false;
            if (inst.isIntegrationActive()) return true;
            return inst.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------------- LIVE PRICE UPDATES ----------------

    private void startPriceUpdates() {
        // A snapshot is taken before subscribing, so the chart and price label have a value before
        // the first live tick.
        updatePricesNow();

        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                // Only ticks for the symbol shown right now are used. The symbol is compared on the
                // FX thread when each tick is handled, so switching symbols needs no re-registration.
                priceListener = (symbol, bid, ask, ts) -> {
                    // The first check avoids queuing work after closing; the check inside runLater
                    // drops ticks already queued when closeDialog ran.
                    if (isClosing) return;
                    Platform.runLater(() -> {
                        if (isClosing) return;
                        if (currentSymbol != null && currentSymbol.equals(symbol)) {
                            pushTick(bid, ask, ts);
                        }
                    });
                };
                mw.addPriceUpdateListener(priceListener);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Appends one quote to the rolling series and updates everything that depends on bid and ask.
     * Non-positive, NaN or infinite sides are dropped, so currentBid and currentAsk stay finite.
     */
    private void pushTick(double bid, double ask, long timestamp) {
        if (bid <= 0 || ask <= 0 || Double.isNaN(bid) || Double.isInfinite(bid)
                || Double.isNaN(ask) || Double.isInfinite(ask)) return;

        // Calls from other threads are re-posted to the FX thread, because the lists, labels and
        // canvas are only touched there.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> pushTick(bid, ask, timestamp));
            return;
        }

        // Set before validateButtons and the redraw, which both read these fields.
        currentBid = bid;
        currentAsk = ask;

        // When a list is full its oldest entry is removed first. All three lists are handled the
        // same way, so they stay aligned.
        if (bidSeries.size() >= MAX_TICKS) bidSeries.remove(0);
        bidSeries.add(bid);

        if (askSeries.size() >= MAX_TICKS) askSeries.remove(0);
        askSeries.add(ask);

        if (timeSeries.size() >= MAX_TICKS) timeSeries.remove(0);
        // A timestamp of zero or less is replaced by the local clock so the time axis always has a
        // real value.
        timeSeries.add(timestamp > 0 ? timestamp : System.currentTimeMillis());

        refreshPendingHint();
        validateButtons();
        drawTickChart();

        if (domPanel != null) {
            // Keep the panel locked to the CURRENT symbol before each tick so a
            // symbol switch never lets a tick from the previous instrument
            // leak into the ladder.
            syncDomPanelSymbol();
            domPanel.updatePrices(bid, ask);
        }
    }

    /**
     * Pulls one bid/ask snapshot for the current symbol and feeds it through pushTick. It expects
     * index 0 to be the bid and index 1 the ask; a null or shorter array, a missing MarketWatch or
     * any exception leaves state unchanged.
     */
    private void updatePricesNow() {
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw == null || currentSymbol == null || currentSymbol.isBlank()) return;

            double[] prices = mw.getPricesForSymbol(currentSymbol);
            if (prices == null || prices.length < 2) return;

            double bid = prices[0];
            double ask = prices[1];

            pushTick(bid, ask, System.currentTimeMillis());
        } catch (Exception ignored) { }
    }

    // ---------------- CHART DRAWING ----------------

    private void drawTickChart() {
        // Paints the whole tick chart on each call. For the 288 by 360 canvas the price axis
        // starts at 288-58-6 = 224, so the plot runs from x 6 to 224, and the time axis sits at
        // 360-6-15 = 339, giving a plot height of 327.
        if (tickChartCanvas == null) return;
        GraphicsContext gc = tickChartCanvas.getGraphicsContext2D();
        double w = tickChartCanvas.getWidth();
        double h = tickChartCanvas.getHeight();

        gc.setFill(Color.WHITE);
        gc.fillRect(0, 0, w, h);

        double priceAxisWidth = 58;
        double padLeft   = 6;
        double padRight  = 6;
        double padTop    = 12;
        double padBottom = 15;
        double padTime   = 6;
        double padEnd    = 6;

        double priceAxisX = w - priceAxisWidth - padEnd;
        double chartLeft  = padLeft;
        double chartRight = priceAxisX;
        double chartWidth = Math.max(1, chartRight - chartLeft);
        double chartTop   = padTop;
        double axisBottomY = Math.max(chartTop + 1, h - padTime - padBottom);
        double chartHeight = axisBottomY - chartTop;

        gc.setStroke(Color.web("#E9ECEF"));
        gc.setLineWidth(1);
        int gridCount = 10;
        for (int i = 0; i <= gridCount; i++) {
            double y = chartTop + (chartHeight * i / gridCount);
            gc.strokeLine(chartLeft, y, chartRight, y);
        }

        // With no ticks only the grid and the axis divider are drawn, and the status shows "Last:
        // --".
        if (bidSeries.size() < 1 && askSeries.size() < 1) {
            gc.setStroke(Color.web("#D1D5DB"));
            gc.strokeLine(priceAxisX, 0, priceAxisX, h);
            if (tickChartStatus != null) tickChartStatus.setText("Last: --");
            return;
        }

        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        for (Double v : bidSeries) {
            if (v != null) { min = Math.min(min, v); max = Math.max(max, v); }
        }
        for (Double v : askSeries) {
            if (v != null) { min = Math.min(min, v); max = Math.max(max, v); }
        }

        // Bid is preferred as the reference price, with ask used when bid is not yet known. It
        // only feeds the fallback range and minimum-span sizes.
        double current = currentBid > 0 ? currentBid : currentAsk;
        // Guard for a range that cannot be taken from the series; it builds a band of ±0.01%
        // around the reference price, at least ±0.000001.
        if (!Double.isFinite(min) || !Double.isFinite(max) || max < min) {
            double pad = Math.max(Math.abs(current) * 0.0001, 0.000001);
            min = current - pad;
            max = current + pad;
        }

        // The visible span is at least twice the spread, or 0.02% of price when no spread is
        // known. For bid 1.08510 and ask 1.08520 the spread is 0.0001, so a flat series still
        // shows a 0.0002-wide band centred on its prices.
        double spread = (currentAsk > 0 && currentBid > 0 && currentAsk > currentBid)
                ? (currentAsk - currentBid) : 0;
        double minVisible = spread > 0
                ? spread * 2.0
                : Math.max(Math.abs(current) * 0.0002, 0.000001);

        if (max - min < minVisible) {
            double center = (max + min) / 2.0;
            min = center - minVisible / 2.0;
            max = center + minVisible / 2.0;
        }

        // Adds 8% of the span above and below so the lines do not touch the plot edges.
        double vPad = (max - min) * 0.08;
        min -= vPad;
        max += vPad;

        // The floor on range prevents division by zero in the y mapping; xStep spreads the points
        // across the plot width, about 218/119 ≈ 1.83 px apart for 120 points.
        double range = Math.max(max - min, 0.000000001);
        int maxPoints = Math.max(bidSeries.size(), askSeries.size());
        double xStep = chartWidth / Math.max(maxPoints - 1, 1);

        drawSeries(gc, bidSeries, Color.web("#2563EB"), chartLeft, xStep, chartTop, axisBottomY, min, range);
        drawSeries(gc, askSeries, Color.web("#DC2626"), chartLeft, xStep, chartTop, axisBottomY, min, range);

        drawTimeAxis(gc, chartLeft, chartRight, axisBottomY, h, maxPoints, xStep);

        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1);
        gc.strokeLine(priceAxisX, 0, priceAxisX, h);

        int decimals = getDecimalPlaces(currentSymbol);
        String fmt = "%." + decimals + "f";

        gc.setFill(Color.web("#374151"));
        gc.setFont(Font.font("Consolas", 10));
        // Label i sits at min + range·i/10 and is drawn from the bottom up, so i = 0 is the lowest
        // price. clamp keeps the text baseline inside the canvas.
        for (int i = 0; i <= gridCount; i++) {
            double price = min + (range * i / gridCount);
            double y = axisBottomY - (chartHeight * i / gridCount);
            gc.fillText(String.format(fmt, price), priceAxisX + 6, clamp(y + 4, 10, h - 2));
        }

        if (currentBid > 0) drawBadge(gc, currentBid, Color.web("#DBEAFE"), chartLeft, priceAxisX, priceAxisWidth, chartTop, axisBottomY, min, range, decimals);
        if (currentAsk > 0) drawBadge(gc, currentAsk, Color.web("#FEE2E2"), chartLeft, priceAxisX, priceAxisWidth, chartTop, axisBottomY, min, range, decimals);

        // The status line shows the mid price, for example (1.08510 + 1.08520)/2 = 1.08515.
        if (tickChartStatus != null && currentBid > 0 && currentAsk > 0) {
            double price = (currentBid + currentAsk) / 2.0;
            tickChartStatus.setText("Last: " + String.format(fmt, price));
        }
    }

    /**
     * Draws the axis line and six time labels placed at evenly spaced tick indices. For 120 ticks
     * the indices are 0, 24, 48, 71, 95 and 119. The first label shows the date, the last shows
     * seconds and the middle ones show HH:mm, all in the system default time zone.
     */
    private void drawTimeAxis(GraphicsContext gc,
                              double chartLeft,
                              double chartRight,
                              double axisY,
                              double canvasHeight,
                              int maxPoints,
                              double xStep) {

        gc.setStroke(Color.web("#D1D5DB"));
        gc.setLineWidth(1);
        gc.strokeLine(chartLeft, axisY, chartRight, axisY);

        int count = Math.min(maxPoints, timeSeries.size());
        if (count < 1) return;

        gc.setFill(Color.web("#374151"));
        gc.setFont(Font.font("Consolas", 9));

        DateTimeFormatter fullDate = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        DateTimeFormatter hhmm     = DateTimeFormatter.ofPattern("HH:mm");
        DateTimeFormatter hhmmss   = DateTimeFormatter.ofPattern("HH:mm:ss");

        int labels = 6;
        for (int i = 0; i < labels; i++) {
            int idx = (int) Math.round((double) i * (count - 1) / (labels - 1));
            idx = Math.max(0, Math.min(count - 1, idx));
            long millis = timeSeries.get(idx);
            LocalDateTime ldt = Instant.ofEpochMilli(millis)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
            String text;
            if (i == 0) text = ldt.format(fullDate);
            else if (i == labels - 1) text = ldt.format(hhmmss);
            else text = ldt.format(hhmm);
            // Uses the same idx·xStep as drawSeries, so each label sits under its tick. Width is
            // estimated at 5.4 px per character and the text is kept inside the plot.
            double x = chartLeft + (idx * xStep);
            double textW = text.length() * 5.4;
            x = x - textW / 2.0;
            if (x < chartLeft) x = chartLeft;
            if (x + textW > chartRight) x = chartRight - textW;
            gc.fillText(text, x, canvasHeight - 3);
        }
    }

    private void drawSeries(GraphicsContext gc,
                            List<Double> values,
                            Color color,
                            double chartLeft,
                            double xStep,
                            double chartTop,
                            double chartBottom,
                            double min,
                            double range) {
        // At least two points are needed for a line. y maps min to the bottom and min + range to
        // the top; a null value is skipped, and the line joins its neighbours across the gap.
        if (values == null || values.size() < 2) return;
        double chartHeight = chartBottom - chartTop;
        gc.setStroke(color);
        gc.setLineWidth(1.6);

        double prevX = chartLeft;
        double prevY = chartBottom - ((values.get(0) - min) / range) * chartHeight;

        for (int i = 1; i < values.size(); i++) {
            Double v = values.get(i);
            if (v == null) continue;
            double x = chartLeft + (i * xStep);
            double y = chartBottom - ((v - min) / range) * chartHeight;
            gc.strokeLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }
    }

    /**
     * Draws a dashed price line and a filled label box on the price axis. The caller passes
     * priceAxisX as chartRight, so the box starts 4 px right of the axis divider and is 58-8 = 50
     * px wide.
     */
    private void drawBadge(GraphicsContext gc,
                           Double value,
                           Color fill,
                           double chartLeft,
                           double chartRight,
                           double priceAxisWidth,
                           double chartTop,
                           double chartBottom,
                           double min,
                           double range,
                           int decimals) {
        if (value == null || value <= 0) return;
        double chartHeight = chartBottom - chartTop;
        double y = chartBottom - ((value - min) / range) * chartHeight;
        // Clamping 9 px from each edge keeps the 18 px box fully inside the plot even when the
        // price is at the range limits.
        y = clamp(y, chartTop + 9, chartBottom - 9);

        gc.setStroke(fill.darker());
        gc.setLineDashes(4, 4);
        gc.strokeLine(chartLeft, y, chartRight, y);
        // Resets dashes so later strokes on the shared GraphicsContext are solid.
        gc.setLineDashes(null);

        double boxX = chartRight + 4;
        double boxY = y - 10;
        double boxW = (priceAxisWidth - 8);
        double boxH = 18;

        gc.setFill(fill);
        gc.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);

        gc.setFill(fill.darker().darker());
        gc.setFont(Font.font("Consolas", 10));
        gc.fillText(String.format("%." + decimals + "f", value), boxX + 6, y + 4);
    }

    // ---------------- ORDER ACTIONS ----------------

    @FXML
    private void handleBuy() {
        // setupButtons assigns its own onAction, which replaces any handler given in FXML, so a
        // click reaches here through that lambda.
        executeMarket("BUY");
    }

    @FXML
    private void handleSell() {
        executeMarket("SELL");
    }

    // =================================================================
    // MARKET ORDER
    // =================================================================
    private void executeMarket(String side) {
        // Checks the connection first, then takes the side's price: BUY uses the ask and SELL the
        // bid. The order is sent as a map, and on success the dialog closes without waiting for
        // the server's acknowledgement. On failure the dialog stays open so the user can retry,
        // and any exception is shown as an error dialog.
        try {
            boolean integrationAvailable = isIntegrationAvailable();
            if (!integrationAvailable) {
                showError("No Broker Connection",
                        "Cannot execute trade - Not connected to Server.");
                return;
            }

            double volume     = volumeSpinner.getValue();
            double stopLoss   = stopLossSpinner.getValue();
            double takeProfit = takeProfitSpinner.getValue();
            String comment    = commentField.getText();

            double executionPrice = "BUY".equals(side) ? currentAsk : currentBid;
            if (executionPrice <= 0) {
                showError("Invalid Price", "Cannot get valid price for " + currentSymbol);
                return;
            }

            // The millisecond clock makes the id; the "#" prefix differs from the "#P" used for
            // pending orders.
            String orderId = "#" + System.currentTimeMillis();
            Map<String, Object> msg = new HashMap<>();
            // An empty or null account falls back to a fixed literal rather than blocking the
            // send.
            msg.put("accountNumber", (currentAccount != null && !currentAccount.isEmpty()) ? currentAccount : "DEMO123");
            msg.put("orderId", orderId);
            msg.put("symbol", currentSymbol);
            msg.put("type", side.toUpperCase());
            msg.put("volume", volume);
            msg.put("price", executionPrice);
            msg.put("stopLoss", stopLoss > 0 ? stopLoss : 0.0);
            msg.put("takeProfit", takeProfit > 0 ? takeProfit : 0.0);
            msg.put("comment", comment != null ? comment : "");
            msg.put("timestamp", System.currentTimeMillis());

            boolean sent = sendToBrokerViaIntegration(msg);

            if (sent) {
                System.out.println("✅ " + side + " order sent to Broker Admin");
                System.out.println("   OrderID: " + orderId);
                System.out.println("   Symbol: " + currentSymbol);
                System.out.println("   Volume: " + volume);
                System.out.println("   Price: " + executionPrice);
                System.out.println("⏳ Waiting for TRADE_EXECUTION_ACK from server...");

                SoundManager.getInstance().playOrderOpen();

                Platform.runLater(() -> closeDialog());
            } else {
                SoundManager.getInstance().playError();
                showError("Trade Failed", "Failed to send trade to broker.");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            showError("Trade Execution Error", ex.getMessage());
        }
    }

    /**
     * In a pending group the label names the side the current price allows. SELL is checked first,
     * and with bid below ask only one side can hold. With bid 1.0850 and ask 1.0852 in the Limit
     * group, 1.0870 shows Sell Limit, 1.0830 shows Buy Limit and 1.0851 shows "Limit Order".
     */
    private void refreshExecutionHint() {
        if (executionHint == null) return;
        if (modifyMode) {
            executionHint.setText("Modify " + (modifyOrderType != null ? modifyOrderType : "Pending Order")
                    + (modifyTicket != null ? "  #" + modifyTicket : ""));
            return;
        }
        if (GROUP_MARKET.equals(typeGroup)) {
            executionHint.setText("Market Execution");
            return;
        }
        boolean limit = GROUP_LIMIT.equals(typeGroup);
        if (isPendingSideValid("SELL")) {
            executionHint.setText(limit ? "Sell Limit" : "Sell Stop");
        } else if (isPendingSideValid("BUY")) {
            executionHint.setText(limit ? "Buy Limit" : "Buy Stop");
        } else {
            executionHint.setText(limit ? "Limit Order" : "Stop Order");
        }
    }

    /**
     * Rules for where a pending price may sit: a Sell Limit must be above the ask and a Buy Limit
     * below the bid, while a Sell Stop must be below the bid and a Buy Stop above the ask. It is
     * false with no quote, no price or in the Market group.
     */
    private boolean isPendingSideValid(String side) {
        if (GROUP_MARKET.equals(typeGroup)) return false;
        if (currentBid <= 0 || currentAsk <= 0) return false;
        Double p = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
        if (p == null || p <= 0) return false;
        boolean sell = "SELL".equalsIgnoreCase(side);
        if (GROUP_LIMIT.equals(typeGroup)) {
            return sell ? p > currentAsk : p < currentBid;
        } else if (GROUP_STOP.equals(typeGroup)) {
            return sell ? p < currentBid : p > currentAsk;
        }
        return false;
    }

    /**
     * Maps the group and side to an order-type label and returns null in the Market group, which
     * handlePlacePending reports as "Invalid Type".
     */
    private String resolvePendingType(String side) {
        boolean sell = "SELL".equalsIgnoreCase(side);
        if (GROUP_LIMIT.equals(typeGroup)) return sell ? SELL_LIMIT : BUY_LIMIT;
        if (GROUP_STOP.equals(typeGroup))  return sell ? SELL_STOP  : BUY_STOP;
        return null;
    }

    // =================================================================
    // PENDING ORDER
    // =================================================================
    private void handlePlacePending(String side) {
        // Sends a pending order. The type is resolved before the connection check. Here only price
        // > 0 is checked again, since the side rule is applied by validateButtons through the
        // button's disabled state.
        try {
            String resolvedType = resolvePendingType(side);
            if (resolvedType == null) {
                showError("Invalid Type", "Select a pending order type.");
                return;
            }

            if (!isIntegrationAvailable()) {
                showError("No Broker Connection",
                        "Cannot place order - Not connected to Server.");
                return;
            }

            double volume     = volumeSpinner.getValue();
            double stopLoss   = stopLossSpinner.getValue();
            double takeProfit = takeProfitSpinner.getValue();
            String comment    = commentField.getText();

            Double price = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
            if (price == null || price <= 0) {
                showError("Invalid Price", "Please enter a valid price.");
                return;
            }

            String orderId = "#P" + System.currentTimeMillis();

            Map<String, Object> msg = new HashMap<>();
            msg.put("accountNumber", (currentAccount != null && !currentAccount.isEmpty()) ? currentAccount : "DEMO123");
            msg.put("orderId", orderId);
            msg.put("symbol", currentSymbol);
            // "type" carries the side (BUY or SELL), while "orderType" carries the resolved label
            // such as Sell Limit.
            msg.put("type", side);
            msg.put("orderType", resolvedType);
            msg.put("volume", volume);
            msg.put("price", price);
            msg.put("stopLoss", stopLoss > 0 ? stopLoss : 0.0);
            msg.put("takeProfit", takeProfit > 0 ? takeProfit : 0.0);
            msg.put("comment", comment != null ? comment : "");
            msg.put("timestamp", System.currentTimeMillis());

            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("📤 SENDING PENDING ORDER TO BROKER ADMIN");
            System.out.println("   Order ID: " + orderId);
            System.out.println("   Symbol: " + currentSymbol);
            System.out.println("   Side: " + side);
            System.out.println("   Order Type: " + resolvedType);
            System.out.println("   Volume: " + volume);
            System.out.println("   Price: " + price);
            System.out.println("   SL: " + stopLoss);
            System.out.println("   TP: " + takeProfit);
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            boolean sent = sendToBrokerViaIntegration(msg);

            if (sent) {
                System.out.println("✅ Pending order sent to Broker Admin: " + orderId);
                System.out.println("⏳ Waiting for server confirmation...");

                SoundManager.getInstance().playOk();

                Platform.runLater(() -> closeDialog());
            } else {
                SoundManager.getInstance().playError();
                showError("Order Failed", "Failed to send pending order.");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            showError("Order Placement Error", ex.getMessage());
        }
    }

    // =================================================================
    // MODIFY / DELETE PENDING-ORDER MODE
    // =================================================================
    public void enterModifyPendingMode(String ticket, String symbol, String orderType,
                                       double volume, double openPrice,
                                       double sl, double tp,
                                       Runnable onDelete,
                                       PendingModifyHandler onApply) {
        // Repurposes an initialized dialog to edit one pending order, so it must run after
        // initialize. The side comes from the order-type prefix: "Sell Stop" gives SELL and "Buy
        // Limit" or "" gives BUY. The symbol and volume are locked, and only the matching Limit or
        // Stop group stays enabled.
        this.modifyMode          = true;
        this.modifyTicket        = ticket;
        this.modifyOrderType     = orderType == null ? "" : orderType.trim();
        this.modifySide          = this.modifyOrderType.toUpperCase().startsWith("SELL") ? "SELL" : "BUY";
        this.modifyOriginalPrice = openPrice;
        this.onDeleteAction      = onDelete;
        this.onModifyAction      = onApply;
        this.currentSymbol       = symbol;

        // A symbol missing from the list is added so the combo can show it; the combo is then
        // disabled so the order's instrument cannot change.
        if (symbolComboBox != null) {
            if (symbol != null && !symbolComboBox.getItems().contains(symbol)) {
                symbolComboBox.getItems().add(symbol);
            }
            symbolComboBox.setValue(symbol);
            symbolComboBox.setDisable(true);
        }

        // Any type without LIMIT, including a null one, is treated as a Stop order. Selecting the
        // group fires the sidebar listener; modifyMode is already true, so toggleForOrderType
        // keeps the pending price instead of resetting it to 0.
        boolean isLimit = this.modifyOrderType.toUpperCase().contains("LIMIT");
        if (typeMarketBtn != null) typeMarketBtn.setDisable(true);
        if (typeLimitBtn  != null) typeLimitBtn.setDisable(!isLimit);
        if (typeStopBtn   != null) typeStopBtn.setDisable(isLimit);
        if (isLimit) {
            if (typeLimitBtn != null) typeLimitBtn.setSelected(true);
        } else {
            if (typeStopBtn != null) typeStopBtn.setSelected(true);
        }

        if (volumeSpinner != null && volumeSpinner.getValueFactory() != null) {
            volumeSpinner.getValueFactory().setValue(volume);
            volumeSpinner.setDisable(true);
        }
        // Loaded after the group is selected, so the order's current price, SL and TP are what the
        // form shows.
        if (pendingPriceSpinner != null && pendingPriceSpinner.getValueFactory() != null) {
            pendingPriceSpinner.getValueFactory().setValue(openPrice);
        }
        if (stopLossSpinner != null && stopLossSpinner.getValueFactory() != null) {
            stopLossSpinner.getValueFactory().setValue(sl);
        }
        if (takeProfitSpinner != null && takeProfitSpinner.getValueFactory() != null) {
            takeProfitSpinner.getValueFactory().setValue(tp);
        }

        if (pendingSellButton != null) pendingSellButton.setText("Delete Order");
        if (pendingBuyButton  != null) pendingBuyButton.setText("Modify Order");

        // Cleared so the chart does not show ticks from whatever symbol the dialog was opened
        // with.
        bidSeries.clear();
        askSeries.clear();
        timeSeries.clear();

        // Deferred so the refresh runs after the caller finishes setting up, using the new symbol
        // and modify state.
        Platform.runLater(() -> {
            updatePricesNow();
            refreshPendingHint();
            refreshWindowTitle();
            validateButtons();
        });
    }

    /**
     * Prefills the form from a chart click. An order type containing LIMIT selects the Limit group
     * and anything else selects Stop. The group is selected first because its listener resets the
     * price to 0, and only then is priceTarget applied when it is above zero.
     */
    public void presetPendingFromChart(String orderType, double priceTarget) {
        boolean isLimit = (orderType == null ? "" : orderType.toUpperCase()).contains("LIMIT");
        if (isLimit) {
            if (typeLimitBtn != null) typeLimitBtn.setSelected(true);
        } else {
            if (typeStopBtn != null) typeStopBtn.setSelected(true);
        }
        if (priceTarget > 0 && pendingPriceSpinner != null
                && pendingPriceSpinner.getValueFactory() != null) {
            pendingPriceSpinner.getValueFactory().setValue(priceTarget);
        }
        Platform.runLater(() -> {
            updatePricesNow();
            refreshPendingHint();
            validateButtons();
        });
    }

    /**
     * Receives the edited price, SL and TP; SL or TP is 0.0 when its spinner has no value.
     */
    public interface PendingModifyHandler {
        void apply(double newPrice, double newSL, double newTP);
    }

    /**
     * Reads the callback, closes the dialog, then queues the callback. runLater runs tasks in
     * posting order, so the close queued by closeDialog runs before the callback.
     */
    private void handleDeletePendingModify() {
        Runnable action = onDeleteAction;
        closeDialog();
        if (action != null) Platform.runLater(action);
    }

    /**
     * Validates the new price and collects SL and TP, then hands the values to the owner's handler
     * after the dialog closes; this method sends nothing to the server itself.
     */
    private void handleModifyPendingApply() {
        try {
            Double newPrice = pendingPriceSpinner != null ? pendingPriceSpinner.getValue() : null;
            if (newPrice == null || newPrice <= 0) {
                showError("Invalid Price", "Please enter a valid price.");
                return;
            }
            double newSL = stopLossSpinner != null && stopLossSpinner.getValue() != null
                    ? stopLossSpinner.getValue() : 0.0;
            double newTP = takeProfitSpinner != null && takeProfitSpinner.getValue() != null
                    ? takeProfitSpinner.getValue() : 0.0;

            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            System.out.println("📝 Applying changes to pending order #" + modifyTicket);
            System.out.println("   New Price: " + newPrice);
            System.out.println("   New SL: " + newSL);
            System.out.println("   New TP: " + newTP);
            System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            PendingModifyHandler handler = onModifyAction;
            // Copies into final locals so the deferred lambda captures fixed values rather than
            // reading the spinners later.
            final double pPrice = newPrice, pSL = newSL, pTP = newTP;
            closeDialog();

            if (handler != null) {
                Platform.runLater(() -> handler.apply(pPrice, pSL, pTP));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showError("Modify Error", ex.getMessage());
        }
    }

    // =================================================================
    // HELPER METHODS
    // =================================================================

    private boolean sendToBrokerViaIntegration(Map<String, Object> msg) {
        // Sends the order map through sendTrade and returns its result. A null instance or an
        // exception returns false, which makes both order handlers play the error sound and show a
        // failure dialog.
        try {
            TradingIntegrationManager inst = TradingIntegrationManager.getInstance();
            if (inst == null) {
                System.err.println("TradingIntegrationManager instance is null");
                return false;
            }

            boolean sent = inst.sendTrade(msg);
            if (sent) {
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

    /**
     * Copies a sent order into the bottom trades table. Values are cast from the map, so orderId,
     * type and symbol must be Strings and volume, price, stopLoss and takeProfit must be Doubles,
     * as the order builders here store them; failures are only logged.
     */
    private void addToLocalTrades(Map<String, Object> msg) {
        try {
            BottomTabsAreaController bottomTabs = BottomTabsAreaController.getInstance();
            if (bottomTabs != null) {
                String ticket = (String) msg.get("orderId");
                String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm"));

                bottomTabs.addTradeDirectly(
                        ticket,
                        time,
                        ((String)msg.get("type")).toLowerCase(),
                        (Double)msg.get("volume"),
                        (String)msg.get("symbol"),
                        (Double)msg.get("price"),
                        (Double)msg.get("stopLoss"),
                        (Double)msg.get("takeProfit"),
                        0.0, 0.0, 0.0
                );
                System.out.println("✅ Trade added to local display: " + ticket);
            }
        } catch (Exception e) {
            System.err.println("Error adding to local trades: " + e.getMessage());
        }
    }

    private void updateMarginAfterTrade(double volume, double price) {
        try {
            double leverage = 100.0;
            // Margin is volume × 100,000 × price / leverage. 0.10 lots at 1.0850 with leverage 100
            // gives 0.1 × 100000 × 1.0850 / 100 = 108.50.
            double marginRequired = (volume * 100000 * price) / leverage;

            System.out.println("💰 Margin Calculation:");
            System.out.println("   Volume: " + volume + " lots");
            System.out.println("   Price: " + price);
            System.out.println("   Leverage: 1:" + leverage);
            System.out.println("   Margin Used: $" + String.format("%.2f", marginRequired));

            BottomTabsAreaController bt = BottomTabsAreaController.getInstance();
            if (bt != null) {
                // Calls updateMargin by reflection, so a bottom-tabs controller without that
                // method only logs a note.
                try {
                    bt.getClass().getMethod("updateMargin", double.class)
                            .invoke(bt, marginRequired);
                } catch (NoSuchMethodException ignore) {
                    System.out.println("Note: updateMargin method not found in BottomTabs");
                }
            }

            try {
                // The account-info controller is found by class name at runtime, and any failure
                // in that lookup or call is ignored.
                Class<?> accInfoClass = Class.forName("com.zalronix.controller.AccountInfoController");
                Object accInfo = accInfoClass.getMethod("getInstance").invoke(null);
                if (accInfo != null) {
                    accInfoClass.getMethod("updateUsedMargin", double.class)
                            .invoke(accInfo, marginRequired);
                    System.out.println("✅ Margin updated in AccountInfo");
                }
            } catch (Exception ignored) { /* ignore */ }

        } catch (Exception e) {
            System.err.println("Error calculating margin: " + e.getMessage());
        }
    }

    /**
     * Builds an order map with defaults for missing identity fields: a blank account becomes
     * "101", a null brokerId 2, a null accountId 101, and a blank orderType MARKET. LinkedHashMap
     * keeps insertion order, so toJson writes the fields in this order.
     */
    private Map<String, Object> buildOrderPayload(String account,
                                                  Long brokerId,
                                                  Long accountId,
                                                  String symbol,
                                                  String side,
                                                  double volume,
                                                  Double price,
                                                  Double sl,
                                                  Double tp,
                                                  String orderType,
                                                  String comment) {
        Map<String, Object> msg = new LinkedHashMap<>();

        msg.put("accountNumber", account == null || account.isBlank() ? "101" : account.trim());
        msg.put("brokerId", brokerId == null ? 2L : brokerId);
        msg.put("accountId", accountId == null ? 101L : accountId);
        msg.put("tenantId", currentTenantId);

        msg.put("symbol", symbol);
        msg.put("side", side);
        msg.put("volume", volume);
        msg.put("price", price);
        msg.put("sl", sl);
        msg.put("tp", tp);
        msg.put("type", (orderType == null || orderType.isBlank()) ? "MARKET" : orderType);
        msg.put("comment", comment == null ? "" : comment.trim());

        // A random UUID gives each payload its own client id; ts is the ISO-8601 UTC instant from
        // Instant.toString.
        msg.put("clientOrderId", "CLI-" + UUID.randomUUID());
        msg.put("ts", Instant.now().toString());

        return msg;
    }

    /**
     * Tries the structured sendTrade first. When that returns false, the same payload is
     * serialized with toJson and sent through sendRaw, and the raw send's result is returned.
     */
    private boolean dispatchOrderViaIntegration(Map<String, Object> payload) {
        try {
            TradingIntegrationManager inst = TradingIntegrationManager.getInstance();
            if (inst == null) {
                System.err.println("TradingIntegrationManager instance is null");
                return false;
            }

            boolean sent = inst.sendTrade(payload);
            if (sent) {
                return true;
            }
            String json = toJson(payload);
            return inst.sendRaw(json);
        } catch (Throwable t) {
            System.err.println("dispatchOrderViaIntegration failed: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Posted with runLater so it can be called from any thread and shows a modal error after the
     * current handler returns.
     */
    private void showError(String title, String message) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                alert.showAndWait();
            } catch (Exception ignored) { /* ignore */ }
        });
    }

    /**
     * Uses the same reflective getDigitsForSymbol lookup as updatePriceSpinnerStep, but its
     * fallback table also gives 2 digits for LTC, XRP, DOT, ADA, FTSE and NIKKEI. A null symbol or
     * an unmatched name returns 5.
     */
    private int getDecimalPlaces(String symbol) {
        if (symbol == null) return 5;
        try {
            MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
            if (mw != null) {
                try {
                    java.lang.reflect.Method m = mw.getClass().getMethod("getDigitsForSymbol", String.class);
                    Object digits = m.invoke(mw, symbol);
                    if (digits instanceof Integer && ((Integer) digits) > 0) {
                        return (Integer) digits;
                    }
                } catch (NoSuchMethodException ignore) { /* ignore */ }
            }
        } catch (Exception ignore) { /* ignore */ }

        String upper = symbol.toUpperCase();
        if (upper.contains("JPY")) return 3;
        else if (upper.contains("XAU") || upper.contains("GOLD")) return 2;
        else if (upper.contains("XAG") || upper.contains("SILVER")) return 2;
        else if (upper.contains("XPT") || upper.contains("XPD")) return 2;
        else if (upper.contains("BTC") || upper.contains("ETH")) return 2;
        else if (upper.contains("LTC") || upper.contains("XRP")) return 2;
        else if (upper.contains("DOT") || upper.contains("ADA")) return 2;
        else if (upper.contains("US30") || upper.contains("US500") ||
                upper.contains("US100") || upper.contains("DAX")) return 2;
        else if (upper.contains("FTSE") || upper.contains("NIKKEI")) return 2;
        else return 5;
    }

    /**
     * Blank, null or unparsable text becomes null rather than 0.
     */
    private Double parseNullable(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lower bound wins when min exceeds max: clamp(5, 10, 8) returns 10.
     */
    private static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /**
     * Small JSON writer for maps. Keys and string values are quoted, numbers and booleans are
     * written bare, null becomes null, and nested maps and collections are handled recursively
     * through valueToJson.
     */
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

    /**
     * Any type other than null, Number, Boolean, Map or Collection is written as its
     * String.valueOf text in quotes, so a Long id becomes 7 and a UUID-based string becomes a
     * quoted value.
     */
    private static String valueToJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return String.valueOf(v);
        if (v instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) v;
            return toJson(m);
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) v) {
                if (!first) sb.append(',');
                first = false;
                sb.append(valueToJson(o));
            }
            sb.append(']');
            return sb.toString();
        }
        return "\"" + escape(String.valueOf(v)) + "\"";
    }

    /**
     * Escapes only backslashes and double quotes, backslashes first so the backslashes added for
     * quotes are not doubled again. A null key becomes an empty name.
     */
    private static String escape(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // =================================================================
    // DIALOG MANAGEMENT
    // =================================================================

    public void setDialogReference(Dialog<ButtonType> dialog) {
        // Removes the dialog's padding and hides its standard buttons because the form has its own
        // action buttons. The buttons are hidden rather than removed, so their ButtonTypes stay on
        // the pane.
        this.dialogReference = dialog;

        try {
            if (dialogReference != null) {
                DialogPane pane = dialogReference.getDialogPane();
                pane.setStyle("-fx-padding: 0;");

                if (pane.getContent() instanceof Region r) {
                    r.setStyle("-fx-padding: 0;");
                }

                refreshWindowTitle();

                for (ButtonType bt : new ArrayList<>(pane.getButtonTypes())) {
                    Node n = pane.lookupButton(bt);
                    if (n != null) {
                        n.setVisible(false);
                        n.setManaged(false);
                    }
                }

                // The ".button-bar" lookup is deferred because that node may not exist until the
                // pane's skin is built; the resize follows once it is hidden.
                Platform.runLater(() -> {
                    try {
                        Node bar = pane.lookup(".button-bar");
                        if (bar != null) { bar.setVisible(false); bar.setManaged(false); }
                    } catch (Exception ignore) { /* ignore */ }
                    resizeToContent();
                });
            }
        } catch (Exception ignore) { /* ignore */ }

        if (tickChartCanvas != null) drawTickChart();
        resizeToContent();
    }

    /**
     * Titles read "Order: EURUSD" or "Modify Pending Order: EURUSD", dropping the colon part when
     * the symbol is blank.
     */
    private void refreshWindowTitle() {
        try {
            if (dialogReference == null) return;
            String sym = (currentSymbol == null || currentSymbol.isBlank()) ? "" : currentSymbol;
            if (modifyMode) {
                dialogReference.setTitle(sym.isEmpty()
                        ? "Modify Pending Order"
                        : "Modify Pending Order: " + sym);
            } else {
                dialogReference.setTitle(sym.isEmpty() ? "New Order" : "Order: " + sym);
            }
        } catch (Exception ignore) { /* ignore */ }
    }

    /**
     * Accepted for callers but ignored; the controller works through the reference passed to
     * setDialogReference.
     */
    public void setDialogStage(Stage stage) { /* no-op */ }

    /**
     * Switches the instrument from outside the combo. The DOM is synced at once and again in the
     * queued block, and the series are cleared. The queued block then seeds a fresh quote and
     * refreshes the label, buttons and title.
     */
    public void setSymbol(String symbol) {
        this.currentSymbol = symbol;
        if (symbolComboBox != null) symbolComboBox.setValue(symbol);
        syncDomPanelSymbol(); // DOM must follow external symbol changes too
        bidSeries.clear();
        askSeries.clear();
        timeSeries.clear();
        Platform.runLater(() -> {
            syncDomPanelSymbol();
            updatePricesNow();
            refreshPendingHint();
            validateButtons();
            refreshWindowTitle();
        });
    }

    /**
     * Accepted for callers but ignored; the controller looks up
     * MarketWatchAreaController.getInstance() itself.
     */
    public void setMarketWatchController(MarketWatchAreaController ctrl) { /* no-op */ }

    public void setBottomTabsController(BottomTabsAreaController ctrl) { /* no-op */ }

    /**
     * Trims the account number and stores null as "", which the order handlers then replace with
     * their fallback account. A null brokerId is stored as given.
     */
    public void setCurrentAccount(String accountNumber, Long brokerId) {
        this.currentAccount  = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId = brokerId;
    }

    public void setCurrentAccount(String accountNumber, Long brokerId, Long accountId) {
        this.currentAccount   = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId  = brokerId;
        this.currentAccountId = accountId;
    }

    public void setCurrentAccount(String accountNumber, Long brokerId, Long accountId, Long tenantId) {
        this.currentAccount   = accountNumber == null ? "" : accountNumber.trim();
        this.currentBrokerId  = brokerId;
        this.currentAccountId = accountId;
        this.currentTenantId  = tenantId;
    }

    public void setCurrentAccountId(Long accountId) {
        this.currentAccountId = accountId;
    }

    /**
     * Runs only once, guarded by isClosing, which is never reset. It unsubscribes the price
     * listener so MarketWatch drops its reference to this controller and clears the series. The
     * window close is posted with runLater so it is safe to call from any thread or from inside a
     * handler.
     */
    public void closeDialog() {
        if (isClosing) return;
        isClosing = true;

        if (priceTimer != null) { priceTimer.stop(); priceTimer = null; }

        if (priceListener != null) {
            try {
                MarketWatchAreaController mw = MarketWatchAreaController.getInstance();
                if (mw != null) mw.removePriceUpdateListener(priceListener);
            } catch (Exception ignore) { /* ignore */ }
            priceListener = null;
        }

        bidSeries.clear();
        askSeries.clear();
        timeSeries.clear();

        Platform.runLater(() -> {
            try {
                if (dialogReference != null) dialogReference.close();
            } catch (Exception ignore) { /* ignore */ }
        });
    }

    /**
     * Same trimming and null handling as setCurrentAccount, without touching the broker or account
     * ids.
     */
    public void setAccountNumber(String accountNumber) {
        this.currentAccount = accountNumber == null ? "" : accountNumber.trim();
    }

    public void setAccountId(Long accountId) {
        this.currentAccountId = accountId;
    }
}
