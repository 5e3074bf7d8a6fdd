/*
 * Builds and drives a JavaFX window for a money manager account: a header with equity and status
 * badges, then Overview, Investors, Positions and History tabs, with PAMM mode handing most tabs
 * to PammManagerPanel. Data arrives three ways: throttled MM_* requests through
 * MoneyManagerClient, status and event pushes from its listeners, and live prices and per-ticket
 * profits from the market watch and ProfitCache. Each request pump pairs a dirty flag with an
 * in-flight flag and a one-shot timer, so a burst of triggers sends at most one request per
 * throttle interval. startLive attaches the feeds when the window shows and stopLive detaches them
 * when it hides.
 */
package com.zalronix.moneymanager;

import com.zalronix.controller.MainController;
import com.zalronix.controller.MarketWatchAreaController;
import com.zalronix.chart.connection.TradeConnection;
import com.zalronix.platform.ProfitCache;
import com.zalronix.ui.UiHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * Window of an approved money manager: the account state, the linked investors, the manager's own positions
 * with their copies nested under them, and the copies history of a date range. In PAMM mode the PAMM panels
 * build the Overview, Investors, Requests, Periods and history views.
 *
 * <p>Every operation goes through the MM_* requests of MoneyManagerClient.</p>
 */
public final class MoneyManagerWindow extends Stage {

    /**
     * The one open window: openWindow reuses it while it shows, stopLive clears it, and the profit
     * feed listener reads it on every snapshot to find its target.
     */
    private static MoneyManagerWindow currentWindow;

    /** Minimum interval between two positions requests. */
    private static final long POSITIONS_THROTTLE_MS = 1000L;
    /** Minimum interval between two investors-summary requests in MAM mode. */
    private static final long SUMMARY_THROTTLE_MS = 3000L;
    /** Minimum interval between two PAMM summary requests. */
    private static final long INVESTORS_THROTTLE_MS = 1000L;

    /**
     * Period of the safety-net timeline that calls onAutoTick; it repeats indefinitely while the
     * window shows.
     */
    private static final double AUTO_REFRESH_SECONDS = 5.0;

    /**
     * Text colours reused by cells and labels: GREEN for positive or healthy values, RED for
     * negative, failed or breached ones, GREY for secondary text and DARK for primary text.
     */
    private static final String GREEN = "#008000";
    private static final String RED = "#CC0000";
    private static final String GREY = "#7b8794";
    private static final String DARK = "#16202c";

    /**
     * US symbols make every DecimalFormat here use '.' for decimals and ',' for grouping, whatever
     * the default locale, so 1234.5 formats as 1,234.50 in formatMoney.
     */
    private static final DecimalFormatSymbols FORMAT_SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

    /**
     * Shared client singleton; every MM_* request, status refresh and listener registration goes
     * through it.
     */
    private final MoneyManagerClient client = MoneyManagerClient.getInstance();
    /**
     * Window this stage is placed next to and that receives the closing messages of
     * onStatusChanged; may be null.
     */
    private final Window owner;
    /**
     * Account the window was opened for; a status push naming another account closes the window.
     */
    private final String managerId;
    /**
     * Latest manager record, replaced on each applyAccount and read by updateButtons, the
     * investor-limit check and the allocation dialogs.
     */
    private Map<String, Object> account;
    /** True when the manager is approved in PAMM mode. */
    private final boolean pammMode;
    /** Builds the PAMM tabs; null in MAM mode. */
    private final PammManagerPanel pammPanels;
    /** PAMM-only tabs. */
    private final Tab requestsTab = new Tab("Requests");
    /**
     * Added to the tab pane only in PAMM mode; in MAM mode it is never in the pane, so its
     * isSelected checks in refreshAll and onEvent stay false.
     */
    private final Tab periodsTab = new Tab("Periods & Fees");

    // ---- live data model ---------------------------------------------------------------
    private final List<Map<String, Object>> accountRows = new ArrayList<>();
    /**
     * Investor rows keyed by linkId as a long, with -1 when it is missing; rebuilt in
     * applyInvestors and used to merge action results and to look up allocations and client names
     * for position and history rows.
     */
    private final Map<Long, Map<String, Object>> rowsByLinkId = new HashMap<>();
    /**
     * Top-level manager positions and orders only; copies hang off each row's copies list. The
     * price and profit feeds change these rows in place.
     */
    private final List<PositionRow> positionRows = new ArrayList<>();
    /** Tickets whose copies the user collapsed; kept across position reloads. */
    private final Set<String> collapsedTickets = new HashSet<>();
    /** Upper-case symbols of the manager's positions and orders. */
    private final Set<String> openSymbols = ConcurrentHashMap.newKeySet();

    /**
     * Copy totals from the last MM_POSITIONS response, shown in the Overview strips and the
     * positions summary; notCopied is recounted from copy statuses on each load.
     */
    private double copiesFloating;
    private int openCopies;
    private int notCopied;
    // True after the first positions response; quotes are applied only after it.
    private boolean positionsLoaded;
    /**
     * Set after the first successful investors or PAMM summary response; onTabSelected uses it to
     * choose an immediate reload over a throttled one.
     */
    private boolean investorsLoaded;
    /**
     * Equity and free margin come from the manager record; baselineFloating is the manager's
     * floating total at that moment, so refreshSummaryLabels can move the header figures by the
     * profit change since then.
     */
    private double equity;
    private double freeMargin;
    private double baselineFloating;

    // ---- throttled request pumps (leading edge + trailing refresh) ---------------------
    private boolean positionsInFlight;
    private boolean positionsDirty;
    private boolean summaryInFlight;
    private boolean summaryDirty;
    private boolean historyInFlight;
    /**
     * Times of the last sent requests; resetting one to zero makes the next pump treat its
     * throttle as passed.
     */
    private long lastPositionsRequest;
    private long lastSummaryRequest;
    /**
     * One-shot timers for the trailing edge: when a request is throttled, the timer fires once the
     * rest of the interval has passed and pumps again.
     */
    private final PauseTransition positionsTimer = new PauseTransition();
    private final PauseTransition summaryTimer = new PauseTransition();

    /**
     * Set while a coalesced tree refresh is queued on the FX thread, so further feed patches in
     * the same burst queue nothing.
     */
    private boolean refreshQueued;
    private final Timeline autoRefresh;
    /**
     * Listeners are held in fields so stopLive removes the same instances that startLive added;
     * writing the method reference again would create a different object.
     */
    private final Consumer<MoneyManagerClient.ManagerStatus> liveHandler = this::onStatusChanged;
    private final Consumer<Map<String, Object>> eventHandler = this::onEvent;
    private final MarketWatchAreaController.PriceUpdateListener priceListener = this::applyQuote;
    /**
     * Market watch the price listener was added to; kept so stopLive can remove it and digitsOf
     * can ask it for symbol digits.
     */
    private MarketWatchAreaController marketWatch;

    // ---- header -----------------------------------------------------------------------
    private final Label titleLabel;
    private final Label statusBadge = new Label();
    private final Label equityLabel = new Label("-");
    private final Label freeMarginLabel = new Label("-");
    private final Label statusBanner = new Label();
    private final Label bannerText = new Label();
    /**
     * Holds the info text and its Dismiss button; hidden until showBanner.
     */
    private final HBox bannerBox;
    /**
     * Shows either the last error in bold red or the time of the last successful update.
     */
    private final Label footerStatus = new Label();

    // ---- tabs ---------------------------------------------------------------------------
    private final TabPane tabs = new TabPane();
    private final Tab overviewTab = new Tab("Overview");
    private final Tab investorsTab = new Tab("Investors");
    private final Tab positionsTab = new Tab("Positions");
    private final Tab historyTab = new Tab("History");

    // ---- Overview -----------------------------------------------------------------------
    private final Label investorCount = createValueLabel();
    private final Label investorDetail = createEmptyDetail();
    private final Label managedEquity = createValueLabel();
    private final Label linkedCount = createEmptyDetail();
    private final Label floatingCopies = createValueLabel();
    private final Label openCopiesCount = createValueLabel();
    private final Label openCopiesDetail = createEmptyDetail();
    private final Label notCopiedCount = createValueLabel();
    private final Label notCopiedDetail = createEmptyDetail();
    private final Label yourFloating = createValueLabel();
    private final Label yourFloatingDetail = createEmptyDetail();
    private final Label statusValue = createStrongLabel();
    private final Label modeValue = createStrongLabel();
    private final Label approvedValue = createStrongLabel();
    private final Label minInvestValue = createStrongLabel();
    private final Label methodsValue = createStrongLabel();
    private final Label linkAttemptsValue = createStrongLabel();
    /**
     * Overview capacity bar; applyAccount sets its fraction, caption and colours.
     */
    private final UsageBar capacityBar = new UsageBar(260, 18);
    private final Label capacityText = new Label();
    /**
     * Notice history, also handed to the PAMM overview; addNotice keeps only the newest 200
     * entries.
     */
    private final ListView<String> noticesList = new ListView<>();

    // ---- Investors ----------------------------------------------------------------------
    private final TableView<Map<String, Object>> investorsTable = new TableView<>();
    private final Button addInvestorButton = UiHelper.createPrimaryButton("+ Add investor");
    private final Button pauseButton = UiHelper.createGhostButton("Pause");
    private final Button editAllocationButton = UiHelper.createGhostButton("Edit allocation");
    private final Button excludeButton = UiHelper.createGhostButton("Exclude from next trade");
    private final Button unlinkButton = UiHelper.createRedButton("Unlink");
    /**
     * Toggling it asks for a reload, since rows with other statuses enter or leave the list.
     */
    private final CheckBox showUnlinkedBox = new CheckBox("Show unlinked");
    private final Label investorCountLabel = new Label();

    // ---- Positions ------------------------------------------------------------------------
    private final TreeTableView<PositionRow> positionsTree = new TreeTableView<>();
    private final Label positionsSummary = new Label();

    // ---- History ---------------------------------------------------------------------------
    private final TableView<Map<String, Object>> historyTable = new TableView<>();
    private final DatePicker fromDate = new DatePicker();
    private final DatePicker toDate = new DatePicker();
    private final ComboBox<String> statusFilter = new ComboBox<>();
    private final Label historyInfo = new Label();
    /**
     * Set after the first successful history load; selecting the History tab loads only while it
     * is false.
     */
    private boolean historyLoaded;

    /** Shows the window, or brings the open one to the front; a non-manager account gets a message. */
    public static void openWindow(Window owner) {
        // A second call while the window shows only restores and focuses it, so at most one
        // instance is open.
        if (currentWindow != null && currentWindow.isShowing()) {
            if (currentWindow.isIconified()) {
                currentWindow.setIconified(false);
            }
            currentWindow.toFront();
            currentWindow.requestFocus();
            return;
        }
        // The status is read once here; a non-manager account gets a message and no window.
        MoneyManagerClient.ManagerStatus st = MoneyManagerClient.getInstance().getStatus();
        if (!st.isManager()) {
            UiHelper.showMessage(owner, Alert.AlertType.INFORMATION, "Money Manager",
                    "This account is not an approved money manager.");
            return;
        }
        currentWindow = new MoneyManagerWindow(owner, st);
        currentWindow.show();
    }

    // =====================================================================
    // CONSTRUCTION
    // =====================================================================

    private MoneyManagerWindow(Window owner, MoneyManagerClient.ManagerStatus st) {
        this.owner = owner;
        this.managerId = st.account;
        this.account = st.manager;
        // The mode is fixed for the window's life: the tabs built below depend on it, and
        // onStatusChanged closes the window if the server later reports the other mode.
        this.pammMode = "PAMM".equals(str(st.manager.get("mode")));
        // The panel gets callbacks to force an investors reload and to add notices, so PAMM
        // actions feed the same pump and notices list as MAM ones.
        this.pammPanels = pammMode ? new PammManagerPanel(this, this::invalidateInvestors, this::addNotice) : null;

        if (owner != null) {
            // A failing initOwner is ignored and the window opens without an owner.
            try { initOwner(owner); } catch (Exception ignored) { }
        }
        initModality(Modality.NONE);
        setTitle("Money Manager");
        setResizable(true);
        setMinWidth(980);
        setMinHeight(560);

        // ---- header: account number, mode/status badges, equity and free margin ----------
        HBox header = UiHelper.createHeader("Money Manager", "", "\u25c8");
        {
            // The title label is looked up inside UiHelper's header by style class; without one a
            // detached label takes its place, so the setText calls in applyAccount still work.
            javafx.scene.Node titleNode = header.lookup(".bs-title");
            titleLabel = titleNode instanceof Label ? (Label) titleNode : new Label();
        }
        Region filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);
        // Mode badges: the mode this manager is approved in is highlighted.
        Label mamBadge = pammMode
                ? createBadge("MAM", "transparent", "rgba(255,255,255,0.35)", "rgba(255,255,255,0.5)")
                : createBadge("MAM", "rgba(57,192,255,0.25)", "#39c0ff", "white");
        mamBadge.setTooltip(new Tooltip(pammMode
                ? "This manager is approved in mode PAMM - nothing is copied"
                : "Multi-account management: every investor's copy is a real trade on its own account"));
        Label pammBadge = pammMode
                ? createBadge("PAMM", "rgba(169,139,245,0.30)", "#a98bf5", "white")
                : createBadge("PAMM", "transparent", "rgba(255,255,255,0.35)", "rgba(255,255,255,0.5)");
        pammBadge.setTooltip(new Tooltip(pammMode
                ? "PAMM: you trade one pooled account; your investors hold units of it"
                : "This manager is approved in mode MAM - the broker chooses PAMM at approval"));
        HBox modeBadges = new HBox(6, statusBadge, mamBadge, pammBadge);
        modeBadges.setAlignment(Pos.CENTER);

        // Header values; refreshSummaryLabels rewrites them with the live floating change added.
        VBox equityBox = createTitleBlock("Equity", equityLabel);
        VBox freeBox = createTitleBlock("Free margin", freeMarginLabel);
        HBox rightBox = new HBox(22, equityBox, freeBox);
        rightBox.setAlignment(Pos.CENTER_RIGHT);
        rightBox.setPadding(new Insets(0, 4, 0, 18));
        header.getChildren().addAll(filler, modeBadges, rightBox);

        // Paused banner: shown while the broker has paused the manager account.
        statusBanner.setWrapText(true);
        statusBanner.setMaxWidth(Double.MAX_VALUE);
        statusBanner.setStyle("-fx-background-color:#fff1dc; -fx-text-fill:#8a4b00; -fx-font-weight:bold;"
                + " -fx-padding:8 16 8 16; -fx-border-color:transparent transparent #f5a623 transparent;"
                + " -fx-border-width:0 0 1 0;");
        // Starts hidden and taking no space; applyAccount shows it while the manager status is
        // PAUSED.
        setShown(statusBanner, false);

        // Info banner: the last notification, until dismissed.
        bannerText.setWrapText(true);
        bannerText.setMaxWidth(Double.MAX_VALUE);
        bannerText.setStyle("-fx-text-fill:#5c4500;");
        HBox.setHgrow(bannerText, Priority.ALWAYS);
        Button bannerDismiss = UiHelper.createGhostButton("Dismiss");
        bannerDismiss.getStyleClass().add("bs-btn-xs");
        bannerBox = new HBox(10, bannerText, bannerDismiss);
        // Dismiss only hides the box; the next showBanner shows it again with new text.
        bannerDismiss.setOnAction(e -> setShown(bannerBox, false));
        bannerBox.setAlignment(Pos.CENTER_LEFT);
        bannerBox.setStyle("-fx-background-color:#fff6d6; -fx-padding:6 16 6 16;"
                + " -fx-border-color:transparent transparent #f0c64a transparent; -fx-border-width:0 0 1 0;");
        setShown(bannerBox, false);

        VBox north = new VBox(0, header, statusBanner, bannerBox);

        // ---- tabs ---------------------------------------------------------------------------
        if (pammMode) {
            // PAMM: the panels build the Overview, Investors, Requests and Periods tabs.
            overviewTab.setContent(pammPanels.buildPammTab(noticesList));
            investorsTab.setContent(pammPanels.buildInvestorsTab());
            requestsTab.setContent(pammPanels.buildRequestsTab());
            periodsTab.setContent(pammPanels.buildRolloverTab());
            positionsTab.setContent(buildPositionsTab());
            historyTab.setContent(buildHistoryTab());
            // Six tabs in PAMM mode, in the order they appear on screen.
            tabs.getTabs().addAll(overviewTab, investorsTab, requestsTab, periodsTab, positionsTab, historyTab);
        } else {
            overviewTab.setContent(buildOverviewTab());
            investorsTab.setContent(buildInvestorsTab());
            positionsTab.setContent(buildPositionsTab());
            historyTab.setContent(buildHistoryTab());
            // MAM mode has four tabs; requestsTab and periodsTab stay outside the pane.
            tabs.getTabs().addAll(overviewTab, investorsTab, positionsTab, historyTab);
        }
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        // Every tab switch may start loads for the new tab, see onTabSelected.
        tabs.getSelectionModel().selectedItemProperty().addListener((o, oldTab, newTab) -> onTabSelected(newTab));

        // ---- footer -----------------------------------------------------------------------
        footerStatus.setStyle("-fx-text-fill:#7b8794; -fx-font-size:11px;");
        footerStatus.setMinWidth(Region.USE_PREF_SIZE);
        Button refreshButton = UiHelper.createGhostButton("Refresh");
        // Refresh goes through refreshAll, which resets both throttles, so it sends at once unless
        // a request is already in flight.
        refreshButton.setOnAction(e -> refreshAll());
        Button closeButton = UiHelper.createGhostButton("Close");
        closeButton.setCancelButton(true);
        // Closing hides the stage, which fires the hidden handler and so stopLive.
        closeButton.setOnAction(e -> close());
        HBox footer = UiHelper.createActionBar(new Node[]{footerStatus}, refreshButton, closeButton);

        BorderPane root = new BorderPane(tabs);
        root.getStyleClass().add("bs-root");
        root.setTop(north);
        root.setBottom(footer);

        Scene scene = new Scene(root, 1180, 700);
        UiHelper.applyTheme(scene);
        setScene(scene);

        // ---- throttle timers + auto refresh -------------------------------------------------
        positionsTimer.setOnFinished(e -> pumpPositions());
        // Like the positions timer, this one re-enters its pump when the throttle interval ends;
        // the pump itself decides whether anything is still dirty.
        summaryTimer.setOnFinished(e -> pumpSummary());
        autoRefresh = new Timeline(new KeyFrame(Duration.seconds(AUTO_REFRESH_SECONDS), e -> onAutoTick()));
        autoRefresh.setCycleCount(Timeline.INDEFINITE);

        // The first paint uses the record from the opening status; positionRows is still empty
        // here, so the floating baseline starts at zero.
        applyAccount(account);

        // Feeds and the first loads start only once the window shows, since every pump and
        // response handler does nothing while isShowing is false.
        setOnShown(e -> {
            startLive();
            // Deferred so placement runs after the show has completed and the stage has its size.
            Platform.runLater(this::placeNearOwner);
        });
        // Hiding, including close, detaches every feed and stops the timers.
        setOnHidden(e -> stopLive());
    }

    private Node buildOverviewTab() {
        // Stat strip - one read at a glance.
        HBox stats = new HBox(12,
                createStatStrip("Investors", investorCount, investorDetail, "#1a5fb4"),
                createStatStrip("Managed equity", managedEquity, linkedCount, "#6f42c1"),
                createStatStrip("Floating P/L of copies", floatingCopies, createDetailLabel("live, all investor copies"), "#0e8f6b"),
                createStatStrip("Open copies", openCopiesCount, openCopiesDetail, "#39a0d8"),
                createStatStrip("Not copied", notCopiedCount, notCopiedDetail, "#e67e22"),
                createStatStrip("Your floating P/L", yourFloating, yourFloatingDetail, "#c0392b"));
        // Every strip grows equally, so the six cards share the row width.
        for (Node n : stats.getChildren()) {
            HBox.setHgrow(n, Priority.ALWAYS);
        }

        // Program card - the manager's own limits and standing.
        GridPane program = new GridPane();
        program.setHgap(14);
        program.setVgap(8);
        // Row counter for the three two-pair rows of the program grid.
        int r = 0;
        addInfoRow(program, r++, "Status", statusValue, "Mode", modeValue);
        addInfoRow(program, r++, "Approved", approvedValue, "Min investment", minInvestValue);
        addInfoRow(program, r++, "Allowed methods", methodsValue, "Link attempts left", linkAttemptsValue);
        methodsValue.setWrapText(true);
        // Caps the width so a long list of method labels wraps inside the grid instead of widening
        // the left column.
        methodsValue.setMaxWidth(260);
        Label hint = new Label("Copies are made on the server: they continue while this platform is closed."
                + " Each copy opens on the investor's own account through its own group.");
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill:#7b8794; -fx-font-size:11px;");
        VBox programCard = createSection("Program", program, hint);

        // Capacity card - how full the manager's investor slots are.
        capacityText.setStyle("-fx-text-fill:" + DARK + "; -fx-font-size:11px;");
        capacityBar.setMaxWidth(Double.MAX_VALUE);
        VBox capacityCard = createSection("Capacity", capacityBar, capacityText);

        // Notices list grows to fill the layout.
        noticesList.setPlaceholder(new Label("No notices yet - copies, unlinks and pauses appear here"));
        noticesList.setPrefHeight(170);
        // Both the list and its card grow, so the notices take the spare height.
        VBox.setVgrow(noticesList, Priority.ALWAYS);
        VBox noticesCard = createSection("Notices", noticesList);
        VBox.setVgrow(noticesCard, Priority.ALWAYS);

        VBox leftColumn = new VBox(12, programCard, capacityCard);
        leftColumn.setPrefWidth(560);
        // Program and capacity cards on the left; the notices card takes the rest of the width.
        HBox middle = new HBox(12, leftColumn, noticesCard);
        HBox.setHgrow(noticesCard, Priority.ALWAYS);
        VBox.setVgrow(middle, Priority.ALWAYS);

        VBox content = new VBox(14, stats, middle);
        content.setPadding(new Insets(14));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    /**
     * Places two key/value pairs on one grid row, keys in columns 0 and 2 and values in 1 and 3;
     * key labels keep their preferred width so they are never cut short.
     */
    static void addInfoRow(GridPane grid, int row, String k1, Label v1, String k2, Label v2) {
        Label l1 = new Label(k1 + ":");
        l1.getStyleClass().add("bs-lbl");
        l1.setMinWidth(Region.USE_PREF_SIZE);
        Label l2 = new Label(k2 + ":");
        l2.getStyleClass().add("bs-lbl");
        l2.setMinWidth(Region.USE_PREF_SIZE);
        grid.add(l1, 0, row);
        grid.add(v1, 1, row);
        grid.add(l2, 2, row);
        grid.add(v2, 3, row);
    }

    // ---- card and label helpers -------------------------------------------------------------

    /** A titled card wrapping content - the Overview dashboard's section container. */
    static VBox createSection(String title, Node... nodes) {
        VBox box = new VBox(8);
        box.getChildren().add(UiHelper.createSectionTitle(title));
        box.getChildren().addAll(nodes);
        box.setPadding(new Insets(10, 14, 12, 14));
        box.setStyle("-fx-background-color:#fbfcfe; -fx-border-color:#e3e8ef;"
                + " -fx-border-radius:6; -fx-background-radius:6;");
        return box;
    }

    /** A compact metric card: coloured vertical accent, eyebrow title, big value, detail line. */
    static VBox createStatStrip(String title, Label value, Label detail, String color) {
        Label t = UiHelper.createEyebrowLabel(title);
        t.getStyleClass().add("bs-k");
        VBox strip = new VBox(3, t, value, detail);
        strip.getStyleClass().add("bs-strip");
        strip.setPadding(new Insets(10, 14, 10, 12));
        strip.setMinWidth(140);
        strip.setMaxWidth(Double.MAX_VALUE);
        // Left accent border in the metric's own colour.
        strip.setStyle("-fx-border-color: transparent transparent transparent " + color + "; -fx-border-width: 0 0 0 4;");
        return strip;
    }

    /**
     * Large bold value label showing '-' until data arrives; yourFloating and floatingCopies are
     * later restyled with a sign colour.
     */
    static Label createValueLabel() {
        Label l = new Label("-");
        l.getStyleClass().add("bs-v");
        l.setStyle("-fx-font-size:18px; -fx-font-weight:bold; -fx-text-fill:" + DARK + ";");
        return l;
    }

    /**
     * Detail line with empty text, filled later by applyAccount or applyPositions.
     */
    static Label createEmptyDetail() {
        return createDetailLabel("");
    }

    /**
     * Small grey secondary line used under strip values and as fixed captions.
     */
    static Label createDetailLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill:" + GREY + "; -fx-font-size:11px;");
        return l;
    }

    /**
     * Bold value label for the program grid, '-' until applyAccount fills it.
     */
    static Label createStrongLabel() {
        Label l = new Label("-");
        l.setStyle("-fx-text-fill:" + DARK + "; -fx-font-weight:bold;");
        return l;
    }

    // ---- Investors tab ------------------------------------------------------------------

    private Node buildInvestorsTab() {
        // Unconstrained resizing keeps each column at its preferred width and scrolls the table
        // sideways when they do not fit.
        investorsTable.getStyleClass().add("bs-table");
        investorsTable.setPlaceholder(new Label("No investors linked yet - use + Add investor"));
        investorsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // Each createColumn call maps a row map to display text; missing keys come back as empty
        // strings through str.
        investorsTable.getColumns().add(createColumn("Account", 80, m -> str(m.get("investorAccount")), false));
        investorsTable.getColumns().add(createColumn("Client", 140, m -> str(m.get("clientName")), false));
        TableColumn<Map<String, Object>, String> statusColumn = createColumn("Status", 80, m -> str(m.get("status")), false);
        // ACTIVE and PAUSED get their own colours; any other status text is shown red.
        statusColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                setText(value);
                setStyle("-fx-font-weight:bold; -fx-text-fill:"
                        + ("ACTIVE".equals(value) ? GREEN : "PAUSED".equals(value) ? "#d4800f" : RED) + ";");
            }
        });
        investorsTable.getColumns().add(statusColumn);
        // Allocation text, or the method's label when the server sends none.
        investorsTable.getColumns().add(createColumn("Allocation", 120, m -> {
            String alloc = str(m.get("allocation"));
            return alloc.isEmpty() ? AllocationDialog.methodLabel(str(m.get("method"))) : alloc;
        }, false));
        // Per-investor lot bounds; "-" when not set.
        investorsTable.getColumns().add(createColumn("Min lot", 62, m -> formatLot(m.get("minLot")), true));
        investorsTable.getColumns().add(createColumn("Max lot", 62, m -> formatLot(m.get("maxLot")), true));
        // formatMoney gives empty text for a missing or non-numeric value, leaving the cell blank.
        investorsTable.getColumns().add(createColumn("Balance", 96, m -> formatMoney(m.get("balance")), true));
        investorsTable.getColumns().add(createColumn("Equity", 96, m -> formatMoney(m.get("equity")), true));
        // Floating value coloured by sign through createValueColumn; a missing value leaves the
        // cell blank.
        investorsTable.getColumns().add(createValueColumn("Floating", 90, m -> toDoubleOrNull(m.get("floating")),
                v -> formatMoney(v)));
        // Return since the link, net of the client's deposits and withdrawals.
        investorsTable.getColumns().add(createValueColumn("Since linked", 90,
                MoneyManagerWindow::profitPercent,
                v -> v == null ? "" : formatPercent(v)));
        // Loss limit per investor: green below the warning zone, yellow near the line,
        // red and blinking once breached.
        TableColumn<Map<String, Object>, String> lossLimitColumn = new TableColumn<>("Loss limit");
        lossLimitColumn.setPrefWidth(140);
        lossLimitColumn.setSortable(false);
        // The column carries no value of its own: each cell reads the whole row map through
        // getTableRow, so the value factory returns a fixed empty string.
        lossLimitColumn.setCellValueFactory(f -> new ReadOnlyStringWrapper(""));
        // Each cell owns a bar, a caption and a blink timeline; the table reuses cells for other
        // rows, so updateItem resets blink and visibility before drawing.
        lossLimitColumn.setCellFactory(column -> new TableCell<Map<String, Object>, String>() {
            final ProgressBar bar = new ProgressBar(0);
            final Label caption = new Label();
            final VBox box = new VBox(1, caption, bar);
            // While running, flips the box's visibility every 500 ms to make the breach flash.
            final javafx.animation.Timeline blink = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(Duration.millis(500),
                            e -> box.setVisible(!box.isVisible())));

            {
                bar.setMaxWidth(Double.MAX_VALUE);
                caption.setStyle("-fx-font-size:10px; -fx-text-fill:" + GREY + ";");
                blink.setCycleCount(javafx.animation.Timeline.INDEFINITE);
                // Stops the blink when the window hides, so the indefinite timeline does not run
                // on for a window that is gone.
                MoneyManagerWindow.this.showingProperty().addListener((o, wasShowing, nowShowing) -> {
                    if (!nowShowing) {
                        blink.stop();
                    }
                });
            }

            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Reset first: a reused cell may still be blinking for a breached row it no longer
                // shows.
                blink.stop();
                box.setVisible(true);
                if (empty) {
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }
                // Without a row map, max is 0 and the cell is cleared below.
                Map<String, Object> m = getTableRow() == null ? null : getTableRow().getItem();
                double max = toDouble(m == null ? null : m.get("drawdownMax"), 0);
                if (max <= 0) {
                    // no limit for this investor: nothing to watch
                    setGraphic(null);
                    setTooltip(null);
                    return;
                }
                // The effective line; the tooltip names the configured numbers.
                double line = toDouble(m.get("drawdownCurrentLimit"), max);
                // Trailing counts only when the flag is true and the trail distance is above zero.
                boolean trailing = Boolean.TRUE.equals(m.get("drawdownTrailing"))
                        && toDouble(m.get("drawdownTrail"), 0) > 0;
                if (trailing && line < max) {
                    double trail = toDouble(m.get("drawdownTrail"), 0);
                    setTooltip(new Tooltip("Trailing: the configured line follows the investor's HWM minus "
                            + trail + ". Currently binding at the trailed line; the fixed line is " + max
                            + " (the lower binds)."));
                } else {
                    setTooltip(new Tooltip("Fixed floor: the floating loss must stay above " + max + "."));
                }
                // No drawdown figure yet: show the bar greyed and indeterminate.
                String dd = str(m.get("drawdown"));
                if (dd.isEmpty()) {
                    caption.setText("acquiring");
                    bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                    box.setStyle("-fx-opacity:0.45;");
                    setGraphic(box);
                    return;
                }
                // A missing floating value counts as 0.
                double floating = toDouble(m.get("floating"), 0);
                String accent;
                // Breach when the floating loss reaches the line: with a line of 200, floating
                // -200 or lower breaches.
                if (floating <= -line) {
                    // breached: red plus the 500ms blink
                    accent = RED;
                    box.setStyle("-fx-opacity:" + (box.isVisible() ? "1" : "0.2") + ";");
                    if (blink.getStatus() == javafx.animation.Animation.Status.STOPPED) {
                        blink.play();
                    }
                } else {
                    // yellow from fifty below the line, or from half of it for small lines
                    double warnAt = Math.max(line - 50.0, line * 0.5);
                    // Worked: a line of 200 gives warnAt max(150, 100) = 150, yellow at -150 or
                    // lower; a line of 60 gives max(10, 30) = 30, yellow at -30 or lower.
                    boolean warn = floating <= -warnAt;
                    accent = warn ? "#e6b422" : GREEN;
                    box.setStyle("-fx-opacity:1;");
                }
                bar.setStyle("-fx-accent:" + accent + ";");
                // The drawdown percentage is rounded for the caption and clamped to 0..100 for the
                // bar, so 130 reads '130% of …' over a full bar.
                int pct = (int) Math.round(toDouble(m.get("drawdownPct"), 0));
                caption.setText(pct + "% of " + Math.round(line) + "  -  hwm " + str(m.get("hwm")));
                bar.setProgress(Math.min(100, Math.max(0, pct)) / 100.0);
                setGraphic(box);
            }
        });
        investorsTable.getColumns().add(lossLimitColumn);
        // Open copies as a whole number; blank when no number is sent.
        investorsTable.getColumns().add(createColumn("Copies", 58,
                m -> m.get("openCopies") instanceof Number ? String.valueOf(((Number) m.get("openCopies")).intValue()) : "", true));
        // Reads 'Excluded' only while the investor is marked excluded from the next trade.
        TableColumn<Map<String, Object>, String> excludeColumn = createColumn("Next trade", 92,
                m -> Boolean.TRUE.equals(m.get("excludeNext")) ? "Excluded" : "", false);
        excludeColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                if (!empty) {
                    setStyle("-fx-font-weight:bold; -fx-text-fill:#d4800f;");
                } else {
                    setStyle("");
                }
            }
        });
        investorsTable.getColumns().add(excludeColumn);
        investorsTable.getColumns().add(createColumn("Linked", 128, m -> formatTime(m.get("linkedAt")), false));

        // An investor over its drawdown limit is painted red; a paused one is greyed.
        investorsTable.setRowFactory(table -> new TableRow<Map<String, Object>>() {
            @Override
            protected void updateItem(Map<String, Object> item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setStyle("");
                    return;
                }
                // A breach takes precedence over paused: a paused row over its limit still gets
                // the red background.
                boolean breached = Boolean.TRUE.equals(item.get("drawdownBreached"));
                if (breached) {
                    setStyle("-fx-background-color: rgba(204,0,0,0.12);");
                } else if ("PAUSED".equals(str(item.get("status")))) {
                    setStyle("-fx-text-fill:" + GREY + ";");
                } else {
                    setStyle("");
                }
            }
        });

        // Each selection change re-evaluates the toolbar for the new row.
        investorsTable.getSelectionModel().selectedItemProperty().addListener((o, oldItem, newItem) -> updateButtons());
        investorsTable.setOnMouseClicked(e -> {
            // A double-click edits only while the Edit button is enabled, so it follows the same
            // status rules as the button.
            if (e.getClickCount() == 2 && selectedInvestor() != null && !editAllocationButton.isDisabled()) {
                editAllocation();
            }
        });

        addInvestorButton.setOnAction(e -> linkInvestor());
        pauseButton.setOnAction(e -> pauseOrResume());
        editAllocationButton.setOnAction(e -> editAllocation());
        excludeButton.setOnAction(e -> toggleExcludeNext());
        unlinkButton.setOnAction(e -> unlinkInvestor());
        showUnlinkedBox.setMinWidth(Region.USE_PREF_SIZE);
        showUnlinkedBox.selectedProperty().addListener((o, oldValue, newValue) -> {
            // Marks the list as not loaded and asks for a throttled reload, which sends
            // includeUnlinked with the box's new state.
            investorsLoaded = false;
            requestInvestors();
        });
        investorCountLabel.setStyle("-fx-text-fill:" + GREY + "; -fx-font-size:11px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(8, addInvestorButton, pauseButton, editAllocationButton, excludeButton,
                unlinkButton, spacer, investorCountLabel, showUnlinkedBox);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));
        // Initial button state; applyAccount runs it again once the manager record is applied.
        updateButtons();

        VBox.setVgrow(investorsTable, Priority.ALWAYS);
        VBox content = new VBox(0, toolbar, investorsTable);
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    /**
     * The row map selected in the investors table, or null when none is selected.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> selectedInvestor() {
        return investorsTable.getSelectionModel().getSelectedItem();
    }

    /** Enables the row buttons by the selected investor's status and the manager's limits. */
    private void updateButtons() {
        Map<String, Object> sel = selectedInvestor();
        // Only an ACTIVE manager may add investors or resume paused ones; a null record counts as
        // not active.
        boolean accountActive = account != null && "ACTIVE".equals(str(account.get("status")));
        addInvestorButton.setDisable(!accountActive || isInvestorLimitReached());
        addInvestorButton.setTooltip(new Tooltip(!accountActive
                ? "Your money manager account is paused by the broker - no new links"
                : isInvestorLimitReached()
                ? "The maximum number of investors is reached"
                : "Link an investor account with its trading password"));
        String status = sel == null ? "" : str(sel.get("status"));
        // Pause, edit and unlink apply to ACTIVE or PAUSED investors; any other status disables
        // them.
        boolean selectable = "ACTIVE".equals(status) || "PAUSED".equals(status);
        pauseButton.setText("PAUSED".equals(status) ? "Resume" : "Pause");
        // Resuming is blocked while the manager account is not active, but pausing an active
        // investor stays possible.
        pauseButton.setDisable(!selectable || ("PAUSED".equals(status) && !accountActive));
        editAllocationButton.setDisable(!selectable);
        excludeButton.setText(sel != null && Boolean.TRUE.equals(sel.get("excludeNext"))
                ? "Include in next trade" : "Exclude from next trade");
        // Exclude applies to ACTIVE investors only.
        excludeButton.setDisable(!"ACTIVE".equals(status));
        unlinkButton.setDisable(!selectable);
    }

    /**
     * Compares active plus paused investors with limits.maxInvestors; a missing or non-positive
     * maximum means no limit. With a maximum of 10, 7 active and 3 paused give 10 and the limit is
     * reached.
     */
    private boolean isInvestorLimitReached() {
        Map<String, Object> limits = account != null ? MoneyManagerClient.asMap(account.get("limits")) : null;
        int max = limits != null ? (int) toDouble(limits.get("maxInvestors"), 0) : 0;
        if (max <= 0) {
            return false;
        }
        int linked = (int) (toDouble(account.get("investorsActive"), 0) + toDouble(account.get("investorsPaused"), 0));
        return linked >= max;
    }

    /**
     * Opens AllocationDialog with no current investor; on save it adds a notice and a banner,
     * refreshes the manager status so the investor counts follow, and forces an investors reload.
     */
    private void linkInvestor() {
        if (account == null) {
            return;
        }
        new AllocationDialog(this, account, null, saved -> {
            String investorAccount = saved != null ? str(saved.get("investorAccount")) : "";
            addNotice("Investor " + investorAccount + " linked");
            showBanner("Investor " + investorAccount + " is linked. Your next trades are copied to it.");
            client.refreshStatus(null);
            invalidateInvestors();
        }).show();
    }

    /**
     * Opens AllocationDialog for the selected investor; on save the returned map is merged into
     * the held row first, so the table shows the new allocation before the forced reload arrives.
     */
    private void editAllocation() {
        Map<String, Object> cur = selectedInvestor();
        if (cur == null || account == null) {
            return;
        }
        new AllocationDialog(this, account, cur, saved -> {
            applyInvestorUpdate(saved);
            addNotice("Allocation of " + str(cur.get("investorAccount")) + " changed: "
                    + str(saved != null ? saved.get("allocation") : ""));
            invalidateInvestors();
        }).show();
    }

    /**
     * Resume asks a yes/no confirmation; pause asks for an optional reason. Cancelling either
     * dialog sends nothing.
     */
    private void pauseOrResume() {
        Map<String, Object> sel = selectedInvestor();
        if (sel == null) {
            return;
        }
        if ("PAUSED".equals(str(sel.get("status")))) {
            if (UiHelper.confirm(this, "Resume investor",
                    "Resume " + investorLabel(sel) + "?\nYour next trades are copied to it again.")) {
                sendInvestorAction("MM_RESUME", sel, null, "Investor " + str(sel.get("investorAccount")) + " resumed");
            }
            return;
        }
        Optional<String> reason = askReason("Pause investor",
                "Pause " + investorLabel(sel) + "?\nNo new copies are made for it; its open copies keep"
                        + " following your closes, SL / TP and pending changes.", "Pause");
        if (reason.isPresent()) {
            sendInvestorAction("MM_PAUSE", sel, reason.get(), "Investor " + str(sel.get("investorAccount")) + " paused");
        }
    }

    /**
     * Flips the selected investor's exclude-next flag through MM_EXCLUDE_NEXT with the wait cursor
     * shown; on failure the error goes to a dialog and nothing changes locally.
     */
    private void toggleExcludeNext() {
        Map<String, Object> sel = selectedInvestor();
        if (sel == null) {
            return;
        }
        // The request carries the opposite of the current flag; a missing flag counts as false, so
        // the first toggle excludes.
        boolean exclude = !Boolean.TRUE.equals(sel.get("excludeNext"));
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("linkId", linkIdOf(sel));
        params.put("exclude", exclude);
        setBusy(true);
        client.sendRequest("MM_EXCLUDE_NEXT", params, r -> {
            setBusy(false);
            if (!r.success) {
                UiHelper.showMessage(this, Alert.AlertType.ERROR, "Money Manager", r.error);
                return;
            }
            applyInvestorUpdate(MoneyManagerClient.asMap(r.data.get("investor")));
            addNotice(str(sel.get("investorAccount"))
                    + (exclude ? " excluded from your next trade" : " included in your next trade again"));
            invalidateInvestors();
        });
    }

    /**
     * Asks for an optional reason and sends MM_UNLINK; the dialog text states what an unlink
     * leaves open and what it cancels.
     */
    private void unlinkInvestor() {
        Map<String, Object> sel = selectedInvestor();
        if (sel == null) {
            return;
        }
        Optional<String> reason = askReason("Unlink investor",
                "Unlink " + investorLabel(sel) + "?\nNothing is closed: its open copies stay open as its own"
                        + " positions and are no longer managed by you; its copied pending orders are cancelled."
                        + " Linking it again needs its trading password.", "Unlink");
        if (reason.isPresent()) {
            sendInvestorAction("MM_UNLINK", sel, reason.get(), "Investor " + str(sel.get("investorAccount")) + " unlinked");
        }
    }

    /**
     * Shared path for pause, resume and unlink: sends the linkId and a trimmed reason, then on
     * success merges the returned investor, adds the notice and forces status and investor
     * reloads.
     */
    private void sendInvestorAction(String type, Map<String, Object> sel, String reason, String successNotice) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("linkId", linkIdOf(sel));
        // A blank reason is left out of the request instead of being sent as an empty string.
        if (reason != null && !reason.trim().isEmpty()) {
            params.put("reason", reason.trim());
        }
        setBusy(true);
        client.sendRequest(type, params, r -> {
            setBusy(false);
            if (!r.success) {
                UiHelper.showMessage(this, Alert.AlertType.ERROR, "Money Manager", r.error);
                return;
            }
            applyInvestorUpdate(MoneyManagerClient.asMap(r.data.get("investor")));
            addNotice(successNotice);
            client.refreshStatus(null);
            invalidateInvestors();
            // An unlink can detach copies shown in the positions tree, so the positions reload
            // too.
            if ("MM_UNLINK".equals(type)) {
                invalidatePositions();
            }
        });
    }

    /**
     * The OK button carries the action label. The converter returns the editor text for it and
     * null otherwise, so Cancel yields an empty Optional, while OK with no text yields an empty
     * string that the callers still send.
     */
    private Optional<String> askReason(String title, String text, String actionLabel) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(this);
        dialog.setTitle(title);
        dialog.setHeaderText(null);
        dialog.setContentText("Reason (optional):");
        ButtonType okButton = new ButtonType(actionLabel, ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(okButton, ButtonType.CANCEL);

        Label info = new Label(text);
        info.setWrapText(true);
        info.setMaxWidth(440);
        // The dialog's own editor is moved into a custom layout under the explanation text,
        // replacing the default content.
        VBox box = new VBox(10, info, new HBox(8, new Label("Reason (optional):"), dialog.getEditor()));
        HBox.setHgrow(dialog.getEditor(), Priority.ALWAYS);
        box.setPadding(new Insets(4, 0, 0, 0));
        dialog.getDialogPane().setContent(box);
        dialog.setResultConverter(button -> button == okButton ? dialog.getEditor().getText() : null);
        return dialog.showAndWait();
    }

    /** Merges fresh server data into the held row of the given investor. */
    private void applyInvestorUpdate(Map<String, Object> fresh) {
        if (fresh == null) {
            return;
        }
        // A missing linkId maps to -1; a map with no matching held row is ignored.
        long linkId = (long) toDouble(fresh.get("linkId"), -1);
        Map<String, Object> row = rowsByLinkId.get(linkId);
        if (row != null) {
            // The held map is updated in place; the table shows that same object, so a refresh is
            // enough to repaint it.
            row.putAll(fresh);
            investorsTable.refresh();
            updateButtons();
        }
    }

    /**
     * Turns a numeric linkId into a Long, so request parameters and the equals check in
     * applyInvestors agree even when the number arrives as a Double; any other value passes
     * through unchanged.
     */
    private static Object linkIdOf(Map<String, Object> m) {
        Object v = m.get("linkId");
        return v instanceof Number ? ((Number) v).longValue() : v;
    }

    /**
     * Account number plus the client name in brackets when there is one, as used in the
     * confirmation texts.
     */
    private static String investorLabel(Map<String, Object> m) {
        String client = str(m.get("clientName"));
        return str(m.get("investorAccount")) + (client.isEmpty() ? "" : " (" + client + ")");
    }

    /**
     * Return on the investor's money since it was linked, in percent: current equity against the
     * equity at link plus net client flows. Null without equity or without positive capital.
     */
    private static Double profitPercent(Map<String, Object> m) {
        Object eq = m.get("equity");
        if (!(eq instanceof Number)) {
            return null;
        }
        double startEquity = toDouble(m.get("startEquity"), 0);
        double capital = startEquity + toDouble(m.get("netFlows"), 0);
        // Zero or negative capital yields null, so the column stays blank instead of dividing by
        // zero or flipping the sign.
        if (capital <= 0) {
            return null;
        }
        // Worked: start equity 1000 plus net flows 500 gives capital 1500; equity 1650 gives (1650
        // - 1500) / 1500 * 100 = 10%.
        return (toDouble(eq, 0) - capital) / capital * 100.0;
    }

    // ---- Positions tab --------------------------------------------------------------------

    private Node buildPositionsTab() {
        positionsTree.getStyleClass().add("bs-table");
        // A hidden empty root holds one item per manager position, with that position's copies as
        // its children.
        positionsTree.setShowRoot(false);
        positionsTree.setRoot(new TreeItem<>(null));
        positionsTree.setPlaceholder(new Label("No open positions or pending orders"));
        positionsTree.setColumnResizePolicy(TreeTableView.UNCONSTRAINED_RESIZE_POLICY);

        // Top rows show the ticket; copy rows show the investor account and client name instead.
        TreeTableColumn<PositionRow, String> ticketColumn = createTreeColumn("Ticket / Investor", 200, r -> {
            if (!r.copy) {
                return r.ticket();
            }
            String clientName = str(r.data.get("clientName"));
            return str(r.data.get("investorAccount")) + (clientName.isEmpty() ? "" : " \u00b7 " + clientName);
        }, false);
        positionsTree.getColumns().add(ticketColumn);
        // The expand arrow sits in this column.
        positionsTree.setTreeColumn(ticketColumn);
        positionsTree.getColumns().add(createTreeColumn("Symbol", 80, r -> r.copy ? "" : r.symbol(), false));
        TreeTableColumn<PositionRow, String> typeColumn = createTreeColumn("Type", 90,
                r -> r.copy ? str(r.data.get("status")) : str(r.data.get("side")).replace('_', ' '), false);
        typeColumn.setCellFactory(column -> new TreeTableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                if (empty) {
                    setStyle("");
                    return;
                }
                PositionRow row = rowOf(this);
                // Copy rows get one neutral colour; manager rows whose side starts with BUY get
                // blue and every other side red.
                String color = row == null ? DARK : row.copy ? "#3a4656"
                        : value.startsWith("BUY") ? "#0b5ed7" : RED;
                setStyle("-fx-text-fill:" + color + "; -fx-font-weight:bold;");
            }
        });
        positionsTree.getColumns().add(typeColumn);
        positionsTree.getColumns().add(createTreeColumn("Volume", 70, r -> formatVolume(r.data.get("volume")), true));
        positionsTree.getColumns().add(createTreeColumn("Open price", 92,
                r -> formatPriceFor(r.symbol(), r.data.get("openPrice")), true));
        positionsTree.getColumns().add(createTreeColumn("Current", 92,
                r -> r.isPending() && !r.copy && r.currentPrice == null ? "" : formatPriceFor(r.symbol(), r.currentPrice), true));
        positionsTree.getColumns().add(createTreeColumn("S/L", 84,
                r -> r.copy ? "" : formatPriceFor(r.symbol(), r.data.get("sl")), true));
        positionsTree.getColumns().add(createTreeColumn("T/P", 84,
                r -> r.copy ? "" : formatPriceFor(r.symbol(), r.data.get("tp")), true));
        positionsTree.getColumns().add(createTreeColumn("Swap", 70,
                r -> r.data.get("swap") instanceof Number ? formatMoney(r.data.get("swap")) : "", true));
        TreeTableColumn<PositionRow, String> profitColumn = createTreeColumn("Profit", 96,
                r -> r.profit == null ? "" : formatMoney(r.profit), true);
        profitColumn.setCellFactory(column -> new TreeTableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                if (empty) {
                    setStyle("");
                    return;
                }
                PositionRow row = rowOf(this);
                Double p = row == null ? null : row.profit;
                setStyle("-fx-font-weight:bold; -fx-text-fill:"
                        + (p == null ? GREY : p > 0 ? GREEN : p < 0 ? RED : DARK) + ";");
            }
        });
        positionsTree.getColumns().add(profitColumn);
        TreeTableColumn<PositionRow, String> allocColumn =
                createTreeColumn("Allocation / reason", 360, this::allocationText, false);
        allocColumn.setCellFactory(column -> new TreeTableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                if (empty) {
                    setStyle("");
                    return;
                }
                PositionRow row = rowOf(this);
                String status = row == null || !row.copy ? "" : str(row.data.get("status"));
                setStyle("SKIPPED".equals(status) || "FAILED".equals(status) ? "-fx-text-fill:" + RED + ";" : "");
            }
        });
        positionsTree.getColumns().add(allocColumn);

        positionsTree.setRowFactory(t -> new TreeTableRow<PositionRow>() {
            @Override
            protected void updateItem(PositionRow item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setStyle("");
                    return;
                }
                // An open position with a skipped or failed copy is painted yellow.
                boolean partial = false;
                // Only open manager positions are checked; pending orders and copies never get the
                // highlight.
                if (!item.copy && !item.isPending()) {
                    for (PositionRow c : item.copies) {
                        String status = str(c.data.get("status"));
                        if ("SKIPPED".equals(status) || "FAILED".equals(status)) {
                            partial = true;
                            break;
                        }
                    }
                }
                setStyle(partial ? "-fx-background-color: rgba(245,166,35,0.22);" : "");
            }
        });

        Button expandAll = UiHelper.createGhostButton("Expand all");
        expandAll.getStyleClass().add("bs-btn-xs");
        // Expand and collapse act on the top items only; the listeners added in applyPositions
        // record each choice in collapsedTickets.
        expandAll.setOnAction(e -> setAllExpanded(true));
        Button collapseAll = UiHelper.createGhostButton("Collapse all");
        collapseAll.getStyleClass().add("bs-btn-xs");
        collapseAll.setOnAction(e -> setAllExpanded(false));
        positionsSummary.setStyle("-fx-text-fill:" + DARK + "; -fx-font-size:11px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(8, expandAll, collapseAll, spacer, positionsSummary);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));

        VBox.setVgrow(positionsTree, Priority.ALWAYS);
        VBox content = new VBox(0, toolbar, positionsTree);
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    /**
     * The PositionRow shown by a cell's row, or null while the cell has no row.
     */
    @SuppressWarnings("unchecked")
    private static PositionRow rowOf(TreeTableCell<PositionRow, String> cell) {
        TreeTableRow<PositionRow> row = cell.getTreeTableRow();
        return row == null ? null : row.getItem();
    }

    /**
     * Manager rows summarise their copies: 5 copies with 2 SKIPPED or FAILED read '3 of 5
     * investors copied · 2 not copied'. Skipped or failed copies show reason and detail; other
     * copies show the investor's allocation, falling back to the copy's detail.
     */
    private String allocationText(PositionRow r) {
        if (!r.copy) {
            // In PAMM mode nothing is copied: the investors' share lives in their units.
            if (pammMode) {
                return "PAMM pool position - the investors' share is in their units";
            }
            int total = r.copies.size();
            int skipped = 0;
            for (PositionRow c : r.copies) {
                String status = str(c.data.get("status"));
                if ("SKIPPED".equals(status) || "FAILED".equals(status)) {
                    skipped++;
                }
            }
            if (total == 0) {
                return "No copies";
            }
            return (total - skipped) + " of " + total + " investors copied"
                    + (skipped > 0 ? " \u00b7 " + skipped + " not copied" : "");
        }
        String status = str(r.data.get("status"));
        if ("SKIPPED".equals(status) || "FAILED".equals(status)) {
            String reason = skipReasonText(str(r.data.get("skipReason")));
            String detail = str(r.data.get("detail"));
            if (reason.isEmpty()) {
                return detail;
            }
            return detail.isEmpty() ? reason : reason + " - " + detail;
        }
        // The allocation comes from the loaded investors list, so it is empty until that list has
        // arrived.
        Map<String, Object> inv = rowsByLinkId.get((long) toDouble(r.data.get("linkId"), -1));
        String alloc = inv != null ? str(inv.get("allocation")) : "";
        return alloc.isEmpty() ? str(r.data.get("detail")) : alloc;
    }

    /** Translates the server's skip-reason code to a manager-facing English description. */
    static String skipReasonText(String code) {
        if (code == null) {
            return "";
        }
        switch (code) {
            case "MANAGER_EQUITY": return "Your figure for the method is not above zero";
            case "INVESTOR_EQUITY": return "Investor's figure for the method is not above zero";
            case "VOLUME_BELOW_MIN": return "Volume below the symbol's min lot";
            case "NOT_ENOUGH_MARGIN": return "Not enough free margin";
            case "MARKET_CLOSED": return "Market closed for the investor";
            case "ACCOUNT_NOT_ACTIVE": return "Investor account may not open";
            case "NETTING_ACCOUNT": return "Investor account is netting";
            case "EXCLUDED": return "Excluded from this trade";
            case "SYMBOL_NOT_AVAILABLE": return "Symbol not available to the investor";
            case "VOLUME_REFUSED": return "Volume refused";
            case "LIMIT_REACHED": return "Limit reached";
            case "NO_PRICE": return "No price";
            case "UNCONFIRMED": return "Not confirmed - nothing was opened";
            case "REFUSED": return "Refused";
            case "INTERNAL_ERROR": return "Technical error";
            case "ACCOUNT_NOT_FOUND": return "Account not found";
            // Unknown codes pass through unchanged, so a code missing from this switch still shows
            // as its raw text.
            default: return code;
        }
    }

    private void setAllExpanded(boolean expanded) {
        for (TreeItem<PositionRow> top : positionsTree.getRoot().getChildren()) {
            top.setExpanded(expanded);
        }
    }

    // ---- History tab --------------------------------------------------------------------

    private Node buildHistoryTab() {
        historyTable.getStyleClass().add("bs-table");
        historyTable.setPlaceholder(new Label("No copies in this period"));
        historyTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        historyTable.getColumns().add(createColumn("Time", 128, m -> formatTime(m.get("createdAt")), false));
        // The client name is looked up among the loaded investor rows by linkId; an investor
        // absent from that list shows its account only.
        historyTable.getColumns().add(createColumn("Investor", 150, m -> {
            String account = str(m.get("investorAccount"));
            Map<String, Object> inv = rowsByLinkId.get((long) toDouble(m.get("linkId"), -1));
            String client = inv != null ? str(inv.get("clientName")) : "";
            return account + (client.isEmpty() ? "" : " \u00b7 " + client);
        }, false));
        historyTable.getColumns().add(createColumn("Symbol", 76, m -> str(m.get("symbol")), false));
        historyTable.getColumns().add(createColumn("Type", 76, m -> str(m.get("side")).replace('_', ' '), false));
        // The manager's volume is shown next to the copy's volume.
        historyTable.getColumns().add(createColumn("Your lot", 64, m -> formatVolume(m.get("managerVolume")), true));
        historyTable.getColumns().add(createColumn("Volume", 64, m -> formatVolume(m.get("volume")), true));
        historyTable.getColumns().add(createColumn("Open", 86, m -> formatPriceFor(str(m.get("symbol")), m.get("openPrice")), true));
        historyTable.getColumns().add(createColumn("Close", 86, m -> formatPriceFor(str(m.get("symbol")), m.get("closePrice")), true));
        historyTable.getColumns().add(createValueColumn("Profit", 90, m -> toDoubleOrNull(m.get("profit")), v -> formatMoney(v)));
        historyTable.getColumns().add(createColumn("Status", 84, m -> str(m.get("status")), false));
        TableColumn<Map<String, Object>, String> reasonColumn = createColumn("Reason / detail", 300, m -> {
            String reason = skipReasonText(str(m.get("skipReason")));
            String detail = str(m.get("detail"));
            if (reason.isEmpty()) {
                return detail;
            }
            return detail.isEmpty() ? reason : reason + " - " + detail;
        }, false);
        reasonColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                setText(empty ? null : value);
                if (empty) {
                    setStyle("");
                    return;
                }
                Map<String, Object> row = getTableRow() == null ? null : getTableRow().getItem();
                String status = row == null ? "" : str(row.get("status"));
                setStyle("SKIPPED".equals(status) || "FAILED".equals(status) ? "-fx-text-fill:" + RED + ";" : "");
            }
        });
        historyTable.getColumns().add(reasonColumn);
        historyTable.getColumns().add(createColumn("Closed", 128, m -> formatTime(m.get("closedAt")), false));
        historyTable.getColumns().add(createColumn("Latency", 64,
                m -> m.get("latencyMs") instanceof Number ? ((Number) m.get("latencyMs")).intValue() + " ms" : "", true));

        // The pickers use the same yyyy.MM.dd display as formatTime.
        DateTimeFormatter datePattern = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        StringConverter<LocalDate> converter = new StringConverter<LocalDate>() {
            @Override
            public String toString(LocalDate date) {
                return date == null ? "" : datePattern.format(date);
            }

            @Override
            public LocalDate fromString(String text) {
                if (text == null || text.trim().isEmpty()) {
                    return null;
                }
                try {
                    // Dashes and slashes are accepted as separators by turning them into dots;
                    // unparsable text yields null.
                    return LocalDate.parse(text.trim().replace('-', '.').replace('/', '.'), datePattern);
                } catch (Exception e) {
                    return null;
                }
            }
        };
        fromDate.setConverter(converter);
        toDate.setConverter(converter);
        fromDate.setPromptText("yyyy.mm.dd");
        toDate.setPromptText("yyyy.mm.dd");
        fromDate.setPrefWidth(130);
        toDate.setPrefWidth(130);
        // Default range: the last 30 days up to today.
        toDate.setValue(LocalDate.now());
        fromDate.setValue(LocalDate.now().minusDays(30));

        // The status filter is shown in MAM mode only.
        statusFilter.getItems().setAll("All", "Closed", "Skipped", "Failed", "Cancelled", "Detached");
        statusFilter.setValue("All");

        Button showButton = UiHelper.createPrimaryButton("Show");
        showButton.getStyleClass().add("bs-btn-xs");
        showButton.setOnAction(e -> loadHistory());

        historyInfo.setStyle("-fx-text-fill:" + DARK + "; -fx-font-size:11px;");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The PAMM toolbar leaves out the status filter.
        HBox toolbar = pammMode
                ? new HBox(8, createFormLabel("From:"), fromDate, createFormLabel("To:"), toDate,
                showButton, spacer, historyInfo)
                : new HBox(8, createFormLabel("From:"), fromDate, createFormLabel("To:"), toDate,
                createFormLabel("Status:"), statusFilter, showButton, spacer, historyInfo);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0, 0, 8, 0));

        // PAMM mode shows the PAMM panel's closed trades table instead of the copies table.
        Node history = pammMode ? pammPanels.buildClosedTradesTab() : historyTable;
        VBox.setVgrow(history, Priority.ALWAYS);
        VBox content = new VBox(0, toolbar, history);
        content.setPadding(new Insets(10));
        content.setStyle("-fx-background-color:white;");
        return content;
    }

    /**
     * Sends one MM_HISTORY request at a time; a call while one is in flight is dropped, not
     * queued.
     */
    private void loadHistory() {
        if (historyInFlight) {
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        LocalDate from = fromDate.getValue();
        LocalDate to = toDate.getValue();
        // A range entered backwards is swapped, so 'to' never comes before 'from'.
        if (from != null && to != null && to.isBefore(from)) {
            LocalDate t = from;
            from = to;
            to = t;
        }
        if (from != null) {
            // Dates become day bounds without a zone: from the start of the from day to the last
            // second of the to day.
            params.put("from", from.toString() + "T00:00:00");
        }
        if (to != null) {
            params.put("to", to.toString() + "T23:59:59");
        }
        // At most 2000 rows are asked for; a full page adds a hint to narrow the period.
        params.put("limit", 2000);
        String statusChoice = statusFilter.getValue();
        // The status filter applies in MAM mode only.
        if (!pammMode && statusChoice != null && !"All".equals(statusChoice)) {
            List<String> statuses = new ArrayList<>();
            // The chosen label, upper-cased, becomes the single status filter, so 'Skipped' is
            // sent as SKIPPED.
            statuses.add(statusChoice.toUpperCase(Locale.ROOT));
            params.put("statuses", statuses);
        }
        historyInFlight = true;
        historyInfo.setText("Loading...");
        client.sendRequest("MM_HISTORY", params, r -> {
            // The in-flight flag clears even when the window has since hidden, so a later show can
            // load again.
            historyInFlight = false;
            if (!isShowing()) {
                return;
            }
            if (!r.success) {
                historyInfo.setText("");
                setFooterStatus(r.error, true);
                return;
            }
            List<Map<String, Object>> rows = MoneyManagerClient.asMapList(r.data.get("history"));
            if (pammMode) {
                historyLoaded = true;
                // PAMM rows go to the panel's closed trades table, which returns the info text.
                historyInfo.setText(pammPanels.setClosedTrades(rows));
                setFooterStatus(null, false);
                return;
            }
            historyTable.setItems(FXCollections.observableArrayList(rows));
            double total = 0;
            int withProfit = 0;
            for (Map<String, Object> row : rows) {
                // Only rows with a numeric profit count toward the total and the 'with a result'
                // figure.
                if (row.get("profit") instanceof Number) {
                    total += ((Number) row.get("profit")).doubleValue();
                    withProfit++;
                }
            }
            historyLoaded = true;
            historyInfo.setText(rows.size() + " copies \u00b7 " + withProfit + " with a result \u00b7 total "
                    + formatMoney(total)
                    + (rows.size() >= 2000 ? " \u00b7 first 2000 shown, narrow the period" : ""));
            setFooterStatus(null, false);
        });
    }

    // =====================================================================
    // REFRESH PUMPS AND LIVE FEEDS
    // =====================================================================

    /**
     * Subscribes to every live feed while the window is visible:
     * manager status changes, manager events and price updates from MarketWatchArea.
     */
    private void startLive() {
        // Listeners are added before the first refreshAll, so pushes arriving while it runs are
        // handled.
        client.addStatusListener(liveHandler);
        client.addEventListener(eventHandler);
        marketWatch = MarketWatchAreaController.getInstance();
        // Falls back to the main controller's market watch when no instance is registered; an
        // exception or a null result leaves the price feed off.
        if (marketWatch == null) {
            try {
                MainController main = MainController.getInstance();
                if (main != null) {
                    marketWatch = main.getMarketWatchAreaController();
                }
            } catch (Exception ignored) { }
        }
        if (marketWatch != null) {
            marketWatch.addPriceUpdateListener(priceListener);
        }
        // The profit feed is started once per application; later windows receive it through
        // currentWindow.
        ProfitFeedHolder.startFeed();
        autoRefresh.play();
        refreshAll();
    }

    /**
     * Undoes startLive and stops all three timers, so no pump or tick fires for a hidden window;
     * currentWindow is cleared only while it still points at this window.
     */
    private void stopLive() {
        client.removeStatusListener(liveHandler);
        client.removeEventListener(eventHandler);
        if (marketWatch != null) {
            marketWatch.removePriceUpdateListener(priceListener);
        }
        marketWatch = null;
        autoRefresh.stop();
        positionsTimer.stop();
        summaryTimer.stop();
        if (currentWindow == this) {
            currentWindow = null;
        }
    }

    /** Places the window near the main frame it was opened from. */
    private void placeNearOwner() {
        if (owner == null) {
            return;
        }
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        double width = Math.max(getWidth(), getMinWidth());
        double height = Math.max(getHeight(), getMinHeight());
        // Offsets 60 pixels right and down from the owner, then pulls back inside the primary
        // screen's visual bounds with a 10-pixel margin; the left and top checks run last, so they
        // win when the window is bigger than the screen.
        double x = owner.getX() + 60;
        double y = owner.getY() + 60;
        if (x + width > bounds.getMaxX()) {
            x = bounds.getMaxX() - width - 10;
        }
        if (y + height > bounds.getMaxY()) {
            y = bounds.getMaxY() - height - 10;
        }
        if (x < bounds.getMinX()) {
            x = bounds.getMinX() + 10;
        }
        if (y < bounds.getMinY()) {
            y = bounds.getMinY() + 10;
        }
        setX(x);
        setY(y);
        toFront();
    }

    /** Reloads everything for the current tab plus the manager record. */
    private void refreshAll() {
        // A failed status refresh is reported in the footer while the window shows.
        client.refreshStatus(r -> {
            if (!r.success && isShowing()) {
                setFooterStatus(r.error, true);
            }
        });
        // Both invalidations reset their throttle, so each sends at once unless a request is in
        // flight, in which case its response handler sends again.
        invalidateInvestors();
        invalidatePositions();
        // History and PAMM rollovers reload only while their tabs are open; PAMM requests reload
        // every time.
        if (historyTab.isSelected()) {
            loadHistory();
        }
        if (pammMode) {
            pammPanels.reloadRequests();
            if (periodsTab.isSelected()) {
                pammPanels.reloadRollovers();
            }
        }
    }

    /** Auto refresh tick: events also drive refreshes, this is only the safety net. */
    private void onAutoTick() {
        if (!isShowing()) {
            return;
        }
        client.refreshStatus(null);
        // Only the selected tab's data is asked for, and through the throttled path, so a tick
        // right after an event-driven load adds no request.
        if (overviewTab.isSelected() || investorsTab.isSelected()) {
            requestInvestors();
        }
        if (overviewTab.isSelected() || positionsTab.isSelected()) {
            requestPositions();
        }
    }

    /**
     * Loads what the newly selected tab needs. Before the first investors load the throttle is
     * bypassed so the tab fills at once; afterwards a throttled request is enough.
     */
    private void onTabSelected(Tab tab) {
        if (tab == historyTab && !historyLoaded) {
            loadHistory();
        }
        if (pammMode && tab == requestsTab) {
            pammPanels.reloadRequests();
        }
        if (pammMode && tab == periodsTab) {
            pammPanels.reloadRollovers();
        }
        if (tab == investorsTab || tab == overviewTab) {
            if (!investorsLoaded) {
                invalidateInvestors();
            } else {
                requestInvestors();
            }
        }
        if (tab == positionsTab || tab == overviewTab) {
            requestPositions();
        }
    }

    /**
     * Zeroing the last request time lets the throttle pass, forcing an immediate request.
     */
    private void invalidatePositions() {
        lastPositionsRequest = 0;
        requestPositions();
    }

    private void invalidateInvestors() {
        lastSummaryRequest = 0;
        requestInvestors();
    }

    /** Marks the positions as dirty and pumps the throttled refresh. */
    private void requestPositions() {
        positionsDirty = true;
        pumpPositions();
    }

    /** Marks the investors summary as dirty and pumps the throttled refresh. */
    private void requestInvestors() {
        summaryDirty = true;
        pumpSummary();
    }

    /**
     * Sends MM_POSITIONS when the data is dirty, nothing is in flight and the throttle has passed.
     * With the last request at t=0 and a call at t=400, the timer is set to 600 ms and fires at
     * t=1000. A call during a request only leaves the flag set; the response handler pumps again.
     */
    private void pumpPositions() {
        if (!isShowing() || positionsInFlight || !positionsDirty) {
            return;
        }
        long since = System.currentTimeMillis() - lastPositionsRequest;
        if (since < POSITIONS_THROTTLE_MS) {
            // A running timer is not restarted, so repeated calls inside the interval keep the
            // first deadline.
            if (positionsTimer.getStatus() != Animation.Status.RUNNING) {
                positionsTimer.setDuration(Duration.millis(POSITIONS_THROTTLE_MS - since));
                positionsTimer.playFromStart();
            }
            return;
        }
        // The dirty flag clears before sending; triggers during the request set it again for the
        // trailing request.
        positionsDirty = false;
        positionsInFlight = true;
        lastPositionsRequest = System.currentTimeMillis();
        client.sendRequest("MM_POSITIONS", null, r -> {
            positionsInFlight = false;
            if (!isShowing()) {
                return;
            }
            if (r.success) {
                applyPositions(r.data);
                setFooterStatus(null, false);
            } else {
                setFooterStatus(r.error, true);
            }
            pumpPositions();
        });
    }

    /**
     * Same pump as pumpPositions for investor data: MM_PAMM_SUMMARY with a 1 s throttle in PAMM
     * mode, MM_INVESTORS with a 3 s throttle in MAM mode.
     */
    private void pumpSummary() {
        if (!isShowing() || summaryInFlight || !summaryDirty) {
            return;
        }
        long since = System.currentTimeMillis() - lastSummaryRequest;
        long throttle = pammMode ? INVESTORS_THROTTLE_MS : SUMMARY_THROTTLE_MS;
        if (since < throttle) {
            if (summaryTimer.getStatus() != Animation.Status.RUNNING) {
                summaryTimer.setDuration(Duration.millis(throttle - since));
                summaryTimer.playFromStart();
            }
            return;
        }
        summaryDirty = false;
        summaryInFlight = true;
        lastSummaryRequest = System.currentTimeMillis();
        Map<String, Object> params = new LinkedHashMap<>();
        if (pammMode) {
            // Closed PAMM investors are included when the panel's show-closed setting is on.
            params.put("includeClosed", pammPanels.isShowClosed());
            client.sendRequest("MM_PAMM_SUMMARY", params, r -> {
                summaryInFlight = false;
                if (!isShowing()) {
                    return;
                }
                if (r.success) {
                    pammPanels.applySummary(r.data);
                    investorsLoaded = true;
                    setFooterStatus(null, false);
                } else {
                    setFooterStatus(r.error, true);
                }
                pumpSummary();
            });
            return;
        }
        // The Show unlinked box decides whether unlinked investors are returned.
        params.put("includeUnlinked", showUnlinkedBox.isSelected());
        client.sendRequest("MM_INVESTORS", params, r -> {
            summaryInFlight = false;
            if (!isShowing()) {
                return;
            }
            if (r.success) {
                applyInvestors(MoneyManagerClient.asMapList(r.data.get("investors")));
                setFooterStatus(null, false);
            } else {
                setFooterStatus(r.error, true);
            }
            pumpSummary();
        });
    }

    /**
     * Reacts to a manager status push. Closes the window when the account is no longer the owning manager.
     */
    private void onStatusChanged(MoneyManagerClient.ManagerStatus st) {
        if (!isShowing()) {
            return;
        }
        // A missing status, a non-manager or another account closes the window; the explaining
        // message appears only when the account is still this manager's, so a switch to another
        // account closes without one.
        if (st == null || !st.isManager() || st.account == null || !st.account.equals(managerId)) {
            boolean owning = st != null && st.account != null && st.account.equals(managerId);
            close();
            if (owning) {
                UiHelper.showMessage(owner, Alert.AlertType.INFORMATION, "Money Manager",
                        "The Money Manager window was closed: this account is no longer an approved money manager.");
            }
            return;
        }
        // The broker switched the program mode: the panels were built for the old mode, so the window closes.
        if (pammMode != "PAMM".equals(str(st.manager.get("mode")))) {
            close();
            UiHelper.showMessage(owner, Alert.AlertType.INFORMATION, "Money Manager",
                    "The broker changed this account's money manager mode - open the Money Manager window again.");
            return;
        }
        applyAccount(st.manager);
    }

    /** Repaints everything derived from the manager record (header, paused banner, Overview cards). */
    private void applyAccount(Map<String, Object> manager) {
        if (manager == null) {
            return;
        }
        // The record is kept for updateButtons, the limit check and the allocation dialogs.
        account = manager;
        String name = str(manager.get("displayName"));
        titleLabel.setText((pammMode ? "PAMM Account " : "Manager Account ")
                + str(manager.get("accountNumber")) + (name.isEmpty() ? "" : " \u00b7 " + name));
        setTitle("Money Manager - " + str(manager.get("accountNumber")));

        String status = str(manager.get("status"));
        boolean paused = "PAUSED".equals(status);
        statusBadge.setText(paused ? "PAUSED" : status);
        String color = paused ? "#f5a623" : "#2fb46e";
        statusBadge.setStyle(badgeStyle(color, color, "white"));
        // Paused: a persistent banner states the consequences and the reason text.
        String reason = str(manager.get("statusReason"));
        statusBanner.setText((pammMode
                ? "Your PAMM account is paused by the broker: no new investor and no deposit."
                + " Withdrawals and rollovers go on."
                : "Your money manager account is paused by the broker: no new copies and no new links."
                + " Existing copies still follow your closes.")
                + (reason.isEmpty() ? "" : "  Reason: " + reason));
        setShown(statusBanner, paused);

        equity = toDouble(manager.get("equity"), 0);
        freeMargin = toDouble(manager.get("freeMargin"), 0);
        // Re-anchors the baseline: the header now shows the server's equity and free margin and
        // moves them only by later profit changes.
        baselineFloating = floatingTotal();
        refreshSummaryLabels();

        statusValue.setText(status + (reason.isEmpty() ? "" : " - " + reason));
        statusValue.setStyle("-fx-font-weight:bold; -fx-text-fill:" + (paused ? "#d4800f" : GREEN) + ";");
        // An empty mode shows as MAM.
        modeValue.setText(str(manager.get("mode")).isEmpty() ? "MAM" : str(manager.get("mode")));
        approvedValue.setText(formatTime(manager.get("approvedAt")));

        Map<String, Object> limits = MoneyManagerClient.asMap(manager.get("limits"));
        double minInvestment = limits != null ? toDouble(limits.get("minInvestment"), 0) : 0;
        // A missing or non-positive minimum shows as None.
        minInvestValue.setText(minInvestment > 0 ? formatMoney(minInvestment) : "None");
        List<String> methodLabels = new ArrayList<>();
        if (limits != null) {
            for (Map<String, Object> method : MoneyManagerClient.asMapList(limits.get("allowedMethods"))) {
                String label = str(method.get("label"));
                // A method without its own label gets AllocationDialog's label for its code.
                methodLabels.add(label.isEmpty() ? AllocationDialog.methodLabel(str(method.get("code"))) : label);
            }
        }
        methodsValue.setText(methodLabels.isEmpty() ? "-" : String.join(", ", methodLabels));
        linkAttemptsValue.setText(manager.get("linkAttemptsLeft") instanceof Number
                ? String.valueOf(((Number) manager.get("linkAttemptsLeft")).intValue()) + " of 5 (15 minutes)" : "-");

        int active = (int) toDouble(manager.get("investorsActive"), 0);
        int pausedInvestors = (int) toDouble(manager.get("investorsPaused"), 0);
        int maxInvestors = limits != null ? (int) toDouble(limits.get("maxInvestors"), 0) : 0;
        int total = active + pausedInvestors;
        investorCount.setText(String.valueOf(total));
        investorDetail.setText(active + " active \u00b7 " + pausedInvestors + " paused"
                + (maxInvestors > 0 ? " \u00b7 max " + maxInvestors : ""));

        if (maxInvestors > 0) {
            // Worked: 8 of 10 gives 0.8 and the colours of gradientFor(0.7); 10 or more gives 1.0
            // and gradientFor(1.0); below 0.8 the default blue pair is used. The fraction is
            // capped at 1, so an over-full count still draws a full bar.
            double fraction = Math.min(1.0, total / (double) maxInvestors);
            capacityBar.setProgress(fraction, total + " / " + maxInvestors,
                    fraction >= 1.0 ? gradientFor(1.0) : fraction >= 0.8 ? gradientFor(0.7)
                            : new String[]{"#39c0ff", "#1a5fb4"});
            // With a maximum of 10 and 9 linked, the text reads '1 more investor can be linked'.
            capacityText.setText(total >= maxInvestors
                    ? "The maximum number of investors is reached - no new links."
                    : (maxInvestors - total) + " more investor" + (maxInvestors - total == 1 ? "" : "s") + " can be linked (active and paused count).");
        } else {
            // Without a maximum the bar stays empty and its caption only counts linked investors.
            capacityBar.setProgress(0, total + " linked \u00b7 no limit", new String[]{"#39c0ff", "#1a5fb4"});
            capacityText.setText("The broker set no maximum number of investors.");
        }
        // A changed record can change the button rules, so the toolbar is re-evaluated.
        updateButtons();
        if (pammMode) {
            pammPanels.showPamm(manager);
        }
    }

    private void refreshSummaryLabels() {
        // Worked: equity 10,000 with a baseline floating of 150 and a current floating of 180
        // shows 10,030; free margin moves by the same 30.
        double profit = floatingTotal() - baselineFloating;
        equityLabel.setText(formatMoney(equity + profit));
        freeMarginLabel.setText(formatMoney(freeMargin + profit));
        double floatingProfit = floatingTotal();
        yourFloating.setText(formatMoney(floatingProfit));
        yourFloating.setStyle("-fx-font-size:18px; -fx-font-weight:bold; -fx-text-fill:"
                + (floatingProfit > 0 ? GREEN : floatingProfit < 0 ? RED : DARK) + ";");
        int open = 0;
        int pending = 0;
        // Counts manager rows only; copies are not in positionRows.
        for (PositionRow row : positionRows) {
            if (row.isPending()) {
                pending++;
            } else {
                open++;
            }
        }
        yourFloatingDetail.setText(open + " position" + (open == 1 ? "" : "s") + " \u00b7 " + pending + " pending");
    }

    /** Sum of the manager's own floating profits (open positions only). */
    private double floatingTotal() {
        double floating = 0;
        for (PositionRow row : positionRows) {
            // Pending orders and rows without a profit add nothing.
            if (!row.isPending() && row.profit != null) {
                floating += row.profit;
            }
        }
        return floating;
    }

    // ---- applying fresh server data -------------------------------------------------------

    private void applyInvestors(List<Map<String, Object>> investors) {
        // The selected linkId is saved before the items are replaced, so the same investor can be
        // reselected in the new list.
        Object selectedId = selectedInvestor() != null ? linkIdOf(selectedInvestor()) : null;
        accountRows.clear();
        accountRows.addAll(investors);
        rowsByLinkId.clear();
        double managedEquity = 0;
        int managedAccounts = 0;
        for (Map<String, Object> row : investors) {
            // Rows without a linkId all share key -1, so only the last of them stays in the
            // lookup.
            rowsByLinkId.put((long) toDouble(row.get("linkId"), -1), row);
            String status = str(row.get("status"));
            // Managed equity sums only ACTIVE and PAUSED investors with a numeric equity; other
            // rows are shown but not counted.
            if (("ACTIVE".equals(status) || "PAUSED".equals(status)) && row.get("equity") instanceof Number) {
                managedEquity += ((Number) row.get("equity")).doubleValue();
                managedAccounts++;
            }
        }
        investorsTable.setItems(FXCollections.observableArrayList(accountRows));
        if (selectedId != null) {
            for (Map<String, Object> row : accountRows) {
                if (selectedId.equals(linkIdOf(row))) {
                    investorsTable.getSelectionModel().select(row);
                    break;
                }
            }
        }
        investorsLoaded = true;
        this.managedEquity.setText(formatMoney(managedEquity));
        linkedCount.setText(managedAccounts + " linked account" + (managedAccounts == 1 ? "" : "s"));
        investorCountLabel.setText(investors.size() + " shown");
        updateButtons();
        // The positions tree shows allocations from rowsByLinkId, so it is repainted against the
        // new lookup.
        positionsTree.refresh();
    }

    /**
     * Rebuilds the positions model from an MM_POSITIONS response: one top item per manager
     * position with its copies as children, the not-copied count, the watched symbols and the copy
     * totals, then the Overview strips and summary lines.
     */
    private void applyPositions(Map<String, Object> data) {
        // Tickets before the update: the manager status is refreshed when the set changes.
        Set<String> oldTickets = new HashSet<>();
        for (PositionRow r : positionRows) {
            oldTickets.add(r.ticket());
        }
        positionRows.clear();
        Set<String> symbols = new HashSet<>();
        // Recounted from scratch: every SKIPPED or FAILED copy adds one.
        notCopied = 0;
        TreeItem<PositionRow> root = new TreeItem<>(null);
        for (Map<String, Object> positionData : MoneyManagerClient.asMapList(data.get("positions"))) {
            PositionRow top = new PositionRow(false, positionData, null);
            positionRows.add(top);
            symbols.add(top.symbol().toUpperCase(Locale.ROOT));
            TreeItem<PositionRow> topItem = new TreeItem<>(top);
            for (Map<String, Object> copyData : MoneyManagerClient.asMapList(positionData.get("copies"))) {
                PositionRow copy = new PositionRow(true, copyData, top);
                top.copies.add(copy);
                String copyStatus = str(copyData.get("status"));
                if ("SKIPPED".equals(copyStatus) || "FAILED".equals(copyStatus)) {
                    notCopied++;
                }
                topItem.getChildren().add(new TreeItem<>(copy));
            }
            // The user's collapsed positions stay collapsed across reloads.
            String ticket = top.ticket();
            topItem.setExpanded(!collapsedTickets.contains(ticket));
            // Each rebuilt item gets its own listener that records expand and collapse by ticket.
            topItem.expandedProperty().addListener((o, wasExpanded, expanded) -> {
                if (expanded) {
                    collapsedTickets.remove(ticket);
                } else {
                    collapsedTickets.add(ticket);
                }
            });
            root.getChildren().add(topItem);
        }
        // A new root replaces the whole tree, dropping the previous items and their listeners.
        positionsTree.setRoot(root);
        // Adding then retaining leaves exactly the new symbols without emptying the set in
        // between; applyQuote reads the set before moving to the FX thread.
        openSymbols.addAll(symbols);
        openSymbols.retainAll(symbols);

        copiesFloating = toDouble(data.get("copiesFloating"), 0);
        openCopies = (int) toDouble(data.get("openCopies"), 0);
        positionsLoaded = true;
        Set<String> newTickets = new HashSet<>();
        for (PositionRow r : positionRows) {
            newTickets.add(r.ticket());
        }
        // A change in the ticket set, such as a trade opening or closing, refreshes the manager
        // record so equity and counts follow.
        if (!oldTickets.equals(newTickets)) {
            client.refreshStatus(null);
        }

        floatingCopies.setText(formatMoney(copiesFloating));
        floatingCopies.setStyle("-fx-font-size:18px; -fx-font-weight:bold; -fx-text-fill:"
                + (copiesFloating > 0 ? GREEN : copiesFloating < 0 ? RED : DARK) + ";");
        openCopiesCount.setText(String.valueOf(openCopies));
        openCopiesDetail.setText("on " + positionRows.size() + " of your trades / orders");
        notCopiedCount.setText(String.valueOf(notCopied));
        notCopiedDetail.setText(notCopied == 0 ? "every investor copied" : "skipped or failed - see Positions");
        updateFloatingText();
        refreshSummaryLabels();
    }

    /**
     * Writes the one-line positions summary; the PAMM text leaves out the copy figures.
     */
    private void updateFloatingText() {
        if (pammMode) {
            // PAMM: nothing is copied; the pool's floating is the figure.
            positionsSummary.setText("Pool floating " + formatMoney(floatingTotal())
                    + "   \u00b7   " + positionRows.size() + " position(s) and order(s) of the PAMM account");
            return;
        }
        positionsSummary.setText("Your floating " + formatMoney(floatingTotal())
                + "   \u00b7   Copies floating " + formatMoney(copiesFloating)
                + "   \u00b7   Open copies " + openCopies
                + (notCopied > 0 ? "   \u00b7   Not copied " + notCopied : ""));
    }

    /**
     * Price-update callback: moves the current price of the manager's open positions on the ticked symbol
     * and asks for throttled refreshes of the visible data. Symbols without a position or order are ignored.
     */
    private void applyQuote(String symbol, double bid, double ask, long timestamp) {
        // Quotes are ignored before the first positions response, since no symbols are watched
        // until then.
        if (symbol == null || !positionsLoaded) {
            return;
        }
        String key = symbol.toUpperCase(Locale.ROOT);
        if (!openSymbols.contains(key)) {
            return;
        }
        // Off-thread callbacks re-post themselves to the FX thread after the symbol check, so rows
        // are changed on the FX thread only.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applyQuote(symbol, bid, ask, timestamp));
            return;
        }
        boolean changed = false;
        for (PositionRow row : positionRows) {
            if (row.isPending() || !key.equalsIgnoreCase(row.symbol())) {
                continue;
            }
            // Buy-side positions close at the bid and sell-side at the ask.
            double price = str(row.data.get("side")).startsWith("SELL") ? ask : bid;
            // Zero, negative or non-finite prices leave the row's price unchanged.
            if (price > 0 && Double.isFinite(price)) {
                row.currentPrice = price;
                changed = true;
            }
        }
        if (changed) {
            scheduleTableRefresh();
        }
        // Each relevant tick also asks for throttled reloads of the visible data, so server
        // profits and copy figures follow the market at most once per throttle interval.
        if (overviewTab.isSelected() || positionsTab.isSelected()) {
            requestPositions();
        }
        if (overviewTab.isSelected() || investorsTab.isSelected()) {
            requestInvestors();
        }
    }

    /**
     * Applies a per-position profit snapshot of the profit feed, keyed by ticket. Only open positions
     * whose value changed are touched; pending rows keep their figure.
     */
    private void applyProfitFeed(Map<String, Double> totals) {
        if (totals == null || totals.isEmpty()) {
            return;
        }
        // Snapshots are applied on the FX thread, where the rows are read and repainted.
        javafx.application.Platform.runLater(() -> {
            if (!isShowing()) {
                return;
            }
            boolean changed = false;
            for (PositionRow row : positionRows) {
                if (row.isPending()) {
                    continue;
                }
                Double total = totals.get(row.ticket());
                if (total != null && Double.isFinite(total)
                        && (row.profit == null || Math.abs(total - row.profit) > 0.0001)) {
                    row.profit = total;
                    changed = true;
                }
            }
            if (changed) {
                scheduleTableRefresh();
            }
        });
    }

    /** Coalesces feed-driven row patches to at most one tree refresh and one summary pass per burst. */
    private void scheduleTableRefresh() {
        // While a refresh is queued, further calls return at once; the queued run clears the flag
        // first, so patches after it queue a new one.
        if (refreshQueued) {
            return;
        }
        refreshQueued = true;
        Platform.runLater(() -> {
            refreshQueued = false;
            if (!isShowing()) {
                return;
            }
            positionsTree.refresh();
            updateFloatingText();
            refreshSummaryLabels();
        });
    }

    // ---- events -----------------------------------------------------------------------------

    /** Handles manager event pushes: copies changed, PAMM changes, notices. */
    private void onEvent(Map<String, Object> msg) {
        if (!isShowing()) {
            return;
        }
        String event = str(msg.get("event"));
        String text = str(msg.get("message"));
        // In PAMM mode every PAMM_ event adds a notice and reloads status, investors, positions
        // and requests; rollovers reload when their tab is open or the event is a rollover.
        if (pammMode && (event.startsWith("PAMM_"))) {
            if ("PAMM_CHANGED".equals(event)) {
                // The notice names a withdrawal when kind is WITHDRAW and a deposit otherwise; a
                // missing request id shows as #0.
                addNotice(("WITHDRAW".equals(str(msg.get("kind"))) ? "Withdrawal" : "Deposit")
                        + " #" + (msg.get("requestId") instanceof Number
                        ? ((Number) msg.get("requestId")).longValue() : 0) + " executed");
            } else {
                addNotice(text.isEmpty() ? event : text);
                if (!text.isEmpty() && !"PAMM_ROLLOVER".equals(event)) {
                    // Rollovers go to the notices only, with no banner.
                    showBanner(text);
                }
            }
            client.refreshStatus(null);
            invalidateInvestors();
            invalidatePositions();
            pammPanels.reloadRequests();
            if (periodsTab.isSelected() || "PAMM_ROLLOVER".equals(event)) {
                pammPanels.reloadRollovers();
            }
            return;
        }
        if ("COPIES_CHANGED".equals(event)) {
            String ticket = str(msg.get("ticket"));
            String notice = "Trade " + ticket + ": copies changed";
            // With both counts present the notice reads, for example, 'Trade 123: copied to 4 of 5
            // investors'.
            if (msg.get("copied") instanceof Number && msg.get("investors") instanceof Number) {
                notice = "Trade " + ticket + ": copied to " + ((Number) msg.get("copied")).intValue()
                        + " of " + ((Number) msg.get("investors")).intValue() + " investors";
            }
            addNotice(notice);
            // A copy change reloads positions and investors but, unlike the other events below,
            // not the manager status.
            invalidatePositions();
            invalidateInvestors();
        } else {
            // Any other event adds its message, or its name when the message is empty, and shows a
            // non-empty message as a banner.
            addNotice(text.isEmpty() ? event : text);
            if (!text.isEmpty()) {
                showBanner(text);
            }
            client.refreshStatus(null);
            invalidateInvestors();
            invalidatePositions();
        }
        // An open History tab reloads after each event handled here; PAMM events return earlier
        // and skip this.
        if (historyTab.isSelected()) {
            loadHistory();
        }
    }

    /** Appends a timestamped entry to the notices list, newest first. */
    private void addNotice(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Timestamps use the broker's zone, like the other times in this window.
        String stamp = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(brokerZone()).format(Instant.now());
        noticesList.getItems().add(0, stamp + "   " + text);
        if (noticesList.getItems().size() > 200) {
            // Entries from index 200 on are removed, keeping the newest 200.
            noticesList.getItems().remove(200, noticesList.getItems().size());
        }
    }

    /** Shows the info banner; it stays until dismissed or replaced by the next notification. */
    private void showBanner(String text) {
        bannerText.setText(text);
        setShown(bannerBox, true);
    }

    private void setBusy(boolean busy) {
        // Only the cursor changes; controls stay enabled while the request runs.
        getScene().setCursor(busy ? Cursor.WAIT : Cursor.DEFAULT);
    }

    private void setFooterStatus(String text, boolean error) {
        // An error with null text falls through to the live timestamp.
        if (error && text != null) {
            footerStatus.setText(text);
            footerStatus.setStyle("-fx-text-fill:" + RED + "; -fx-font-size:11px; -fx-font-weight:bold;");
        } else {
            String time = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(brokerZone()).format(Instant.now());
            footerStatus.setText("Live \u00b7 updated " + time);
            footerStatus.setStyle("-fx-text-fill:" + GREY + "; -fx-font-size:11px;");
        }
    }

    // =====================================================================
    // ROW MODEL AND STATIC HELPERS
    // =====================================================================

    /** One monitor row: either an open position or a copy nested under it. */
    static final class PositionRow {
        /**
         * True for an investor copy, false for a manager position or order.
         */
        final boolean copy;
        /**
         * Server map for the row, read by the column extractors.
         */
        final Map<String, Object> data;
        /**
         * Manager row a copy belongs to; null for manager rows.
         */
        final PositionRow parent;
        final List<PositionRow> copies = new ArrayList<>();
        /**
         * Seeded from the server data, then overwritten by applyQuote and applyProfitFeed.
         */
        Double currentPrice;
        Double profit;

        PositionRow(boolean copy, Map<String, Object> data, PositionRow parent) {
            this.copy = copy;
            this.data = data;
            this.parent = parent;
            this.currentPrice = data.get("currentPrice") instanceof Number
                    ? ((Number) data.get("currentPrice")).doubleValue() : null;
            this.profit = data.get("profit") instanceof Number
                    ? ((Number) data.get("profit")).doubleValue() : null;
        }

        /**
         * Copies carry no symbol of their own, so they report their manager row's symbol.
         */
        String symbol() {
            return copy ? parent.symbol() : str(data.get("symbol"));
        }

        String ticket() {
            return str(data.get("ticket"));
        }

        /**
         * A row is pending when its kind is PENDING; everything else counts as an open position.
         */
        boolean isPending() {
            return "PENDING".equals(str(data.get("kind")));
        }
    }

    /** A slim rounded progress bar with a centred caption. */
    static final class UsageBar extends Region {
        /**
         * Three layers: the track, the fill sized from the fraction in layoutChildren, and the
         * centred caption.
         */
        private final Region track = new Region();
        private final Region fill = new Region();
        private final Label text = new Label();
        /**
         * Progress in 0..1, set by setProgress and read in layoutChildren.
         */
        private double fraction;

        UsageBar(double width, double height) {
            getChildren().addAll(track, fill, text);
            setPrefSize(width, height);
            setMinHeight(height);
            setMaxHeight(height);
            // A radius of half the height makes the track ends fully round.
            double radius = height / 2;
            track.setStyle("-fx-background-color:#e8edf3; -fx-background-radius:" + radius
                    + "; -fx-border-color:#d3dbe5; -fx-border-radius:" + radius + ";");
            text.setStyle("-fx-font-size:10px; -fx-font-weight:bold; -fx-text-fill:" + DARK + ";");
        }

        /**
         * Clamps the value to 0..1, with non-finite values becoming 0, restyles the fill with the
         * first two gradient colours and asks for a new layout.
         */
        void setProgress(double value, String label, String[] gradient) {
            this.fraction = Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0;
            double radius = getPrefHeight() / 2;
            fill.setStyle("-fx-background-color: linear-gradient(to right, " + gradient[0] + ", " + gradient[1]
                    + "); -fx-background-radius:" + radius + ";");
            text.setText(label);
            requestLayout();
        }

        @Override
        protected void layoutChildren() {
            double width = getWidth();
            double height = getHeight();
            track.resizeRelocate(0, 0, width, height);
            // Worked: width 260, height 18 and fraction 0.03 give 7.8, raised to 18 so the round
            // fill keeps its shape; under 1 pixel the fill is hidden.
            double fillWidth = fraction * width;
            if (fillWidth < 1) {
                fillWidth = 0;
            } else {
                fillWidth = Math.min(width, Math.max(fillWidth, height));
            }
            fill.setVisible(fillWidth > 0);
            fill.resizeRelocate(0, 0, fillWidth, height);
            text.autosize();
            text.relocate((width - text.getWidth()) / 2, (height - text.getHeight()) / 2);
        }
    }

    // =====================================================================
    // FORMATTING AND SMALL HELPERS
    // =====================================================================

    static String str(Object value) {
        // Null becomes an empty string; anything else uses its toString, so a Double 5.0 reads
        // '5.0'.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Numbers of any type become doubles; anything else, numeric strings included, gives the
     * default.
     */
    static double toDouble(Object value, double def) {
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    static Double toDoubleOrNull(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : null;
    }

    // ---- helpers used by the PAMM panels ---------------------------------------------

    /** Amount with two to four decimals. */
    static String formatAmount(Object value) {
        if (!(value instanceof Number)) {
            return "";
        }
        // Worked: 1234.5 gives '1,234.50' and 1234.5678 gives '1,234.5678'.
        return new DecimalFormat("#,##0.00##", FORMAT_SYMBOLS).format(((Number) value).doubleValue());
    }

    /** Rate with four decimals. */
    static String formatRate(Object value) {
        if (!(value instanceof Number)) {
            return "";
        }
        return new DecimalFormat("0.0000", FORMAT_SYMBOLS).format(((Number) value).doubleValue());
    }

    /** Symbol-digit price formatting for the PAMM panels. */
    String formatSymbolPrice(String symbol, Object value) {
        return formatPriceFor(symbol, value);
    }

    /** Shows an error in the footer. */
    void setFooterError(String text) {
        setFooterStatus(text, true);
    }

    /**
     * Two-decimal amount with grouping, '1,234.50' for 1234.5; null or non-numbers give empty
     * text, which leaves cells blank.
     */
    static String formatMoney(Object value) {
        if (!(value instanceof Number)) {
            return "";
        }
        return new DecimalFormat("#,##0.00", FORMAT_SYMBOLS).format(((Number) value).doubleValue());
    }

    /**
     * Volume with two to four decimals: 0.1 gives '0.10' and 1.2345 gives '1.2345'.
     */
    static String formatVolume(Object value) {
        if (!(value instanceof Number)) {
            return "";
        }
        return new DecimalFormat("0.00##", FORMAT_SYMBOLS).format(((Number) value).doubleValue());
    }

    /** An investor bound is shown only when it is set. */
    private static String formatLot(Object value) {
        // Zero or negative bounds show as '-', like missing ones.
        return value instanceof Number && ((Number) value).doubleValue() > 0 ? formatVolume(value) : "-";
    }

    static String format2(double value) {
        return new DecimalFormat("0.00", FORMAT_SYMBOLS).format(value);
    }

    /** Percent with two decimals, "+" prefixed when positive ("+7.50 %" / "-2.10 %"). */
    static String formatPercent(double value) {
        // Zero gets no sign and reads '0.00 %'.
        return (value > 0 ? "+" : "") + format2(value) + " %";
    }

    /** Price formatted with the symbol's own digit count from the market watch. */
    private String formatPriceFor(String symbol, Object value) {
        if (!(value instanceof Number)) {
            return "";
        }
        double price = ((Number) value).doubleValue();
        // A zero price counts as no price and shows blank.
        if (price == 0) {
            return "";
        }
        int digits = digitsOf(symbol);
        // Worked: 3 digits build '0.000', so 1.23456 shows '1.235'; 0 digits build '0' with no
        // decimal point.
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), FORMAT_SYMBOLS).format(price);
    }

    /**
     * First digit count found per symbol, kept for the window's life.
     */
    private final Map<String, Integer> digitsBySymbol = new HashMap<>();

    /**
     * Asks the market watch for a symbol's digits, using 5 for an empty symbol, a missing market
     * watch, an exception or a value outside 0..8; the result is cached per symbol.
     */
    private int digitsOf(String symbol) {
        if (symbol == null || symbol.isEmpty()) {
            return 5;
        }
        Integer cached = digitsBySymbol.get(symbol);
        if (cached != null) {
            return cached;
        }
        int digits = 5;
        try {
            MarketWatchAreaController mw = marketWatch != null
                    ? marketWatch : MarketWatchAreaController.getInstance();
            if (mw != null) {
                digits = mw.getSymbolDigits(symbol);
            }
        } catch (Exception ignored) { }
        if (digits < 0 || digits > 8) {
            digits = 5;
        }
        digitsBySymbol.put(symbol, digits);
        return digits;
    }

    /** The broker's timezone; the system zone when none is set or it cannot be read. */
    static ZoneId brokerZone() {
        try {
            // An unknown zone id makes ZoneId.of throw, which lands in the catch and yields the
            // system zone.
            String configured = TradeConnection.getInstance().getBrokerTimezone();
            if (configured != null && !configured.trim().isEmpty()) {
                return ZoneId.of(configured.trim());
            }
        } catch (Exception ignored) {
        }
        return ZoneId.systemDefault();
    }

    /**
     * Epoch milliseconds to 'yyyy.MM.dd HH:mm:ss' in the broker's zone; null, non-numeric, zero or
     * negative values give empty text.
     */
    static String formatTime(Object millis) {
        if (!(millis instanceof Number)) {
            return "";
        }
        long epoch = ((Number) millis).longValue();
        if (epoch <= 0) {
            return "";
        }
        return DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss")
                .withZone(brokerZone()).format(Instant.ofEpochMilli(epoch));
    }

    /**
     * Colour pair by fill level: 0.85 and above, 0.5 up to 0.85, and below 0.5; applyAccount
     * passes 1.0 and 0.7 to pick the first two.
     */
    static String[] gradientFor(double fraction) {
        if (fraction >= 0.85) {
            return new String[]{"#ff7b7b", "#c21f1f"};
        }
        if (fraction >= 0.5) {
            return new String[]{"#ffc46b", "#e67e22"};
        }
        return new String[]{"#5fd39a", "#1a9f55"};
    }

    static Label createFormLabel(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("bs-lbl");
        l.setMinWidth(Region.USE_PREF_SIZE);
        return l;
    }

    /**
     * Setting managed with visible takes the node out of layout, so a hidden banner leaves no gap.
     */
    static void setShown(Node node, boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    static String badgeStyle(String background, String border, String textColor) {
        return "-fx-background-color:" + background + "; -fx-border-color:" + border
                + "; -fx-border-radius:10; -fx-background-radius:10; -fx-text-fill:" + textColor
                + "; -fx-font-weight:bold; -fx-font-size:11px; -fx-padding:2 10 2 10;";
    }

    /**
     * Rounded badge label kept at its preferred width so the header never shortens it.
     */
    static Label createBadge(String text, String background, String border, String textColor) {
        Label badge = new Label(text);
        badge.setStyle(badgeStyle(background, border, textColor));
        badge.setMinWidth(Region.USE_PREF_SIZE);
        return badge;
    }

    /**
     * Eyebrow title above a value, right-aligned for the header; the value label's style is
     * replaced here.
     */
    private static VBox createTitleBlock(String title, Label value) {
        Label t = UiHelper.createEyebrowLabel(title);
        t.setStyle("-fx-text-fill:" + GREY + "; -fx-font-size:9px; -fx-font-weight:bold;");
        value.setStyle("-fx-text-fill:" + DARK + "; -fx-font-size:15px; -fx-font-weight:bold;");
        value.setMinWidth(Region.USE_PREF_SIZE);
        VBox box = new VBox(1, t, value);
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    /**
     * Column whose text is the extractor applied to the row map; an empty row gives empty text.
     * Right-aligned columns get a CENTER-RIGHT style.
     */
    static TableColumn<Map<String, Object>, String> createColumn(String title, double width,
                                                                 Function<Map<String, Object>, String> extractor,
                                                                 boolean rightAligned) {
        TableColumn<Map<String, Object>, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(f -> new ReadOnlyStringWrapper(
                f.getValue() == null ? "" : extractor.apply(f.getValue())));
        if (rightAligned) {
            column.setStyle("-fx-alignment:CENTER-RIGHT;");
        }
        return column;
    }

    /** Column whose cell text is coloured by the sign of its value. */
    static TableColumn<Map<String, Object>, String> createValueColumn(String title, double width,
                                                                      Function<Map<String, Object>, Double> extractor,
                                                                      Function<Double, String> formatter) {
        TableColumn<Map<String, Object>, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        // The cell value is the formatted text; the cell factory below runs the extractor again on
        // the row map to pick the colour from the number's sign.
        column.setCellValueFactory(f -> {
            Double value = f.getValue() == null ? null : extractor.apply(f.getValue());
            return new ReadOnlyStringWrapper(value == null ? "" : formatter.apply(value));
        });
        column.setCellFactory(c -> new TableCell<Map<String, Object>, String>() {
            @Override
            protected void updateItem(String text, boolean empty) {
                super.updateItem(text, empty);
                setText(empty ? null : text);
                if (empty) {
                    setStyle("");
                    return;
                }
                Map<String, Object> row = getTableRow() == null ? null : getTableRow().getItem();
                Double value = row == null ? null : extractor.apply(row);
                setStyle("-fx-alignment:CENTER-RIGHT; -fx-font-weight:bold; -fx-text-fill:"
                        + (value == null ? GREY : value > 0 ? GREEN : value < 0 ? RED : DARK) + ";");
            }
        });
        return column;
    }

    /**
     * Tree column built like createColumn but unsortable, reading the PositionRow of each tree
     * item; an item with a null value gives empty text.
     */
    private static TreeTableColumn<PositionRow, String> createTreeColumn(
            String title, double width, Function<PositionRow, String> extractor, boolean rightAligned) {
        TreeTableColumn<PositionRow, String> column = new TreeTableColumn<>(title);
        column.setPrefWidth(width);
        column.setSortable(false);
        column.setCellValueFactory(f -> {
            TreeItem<PositionRow> item = f.getValue();
            PositionRow row = item == null ? null : item.getValue();
            return new ReadOnlyStringWrapper(row == null ? "" : extractor.apply(row));
        });
        if (rightAligned) {
            column.setStyle("-fx-alignment:CENTER-RIGHT;");
        }
        return column;
    }

    /**
     * Static holder for the profit feed registration, made once per application rather than once
     * per window.
     */
    private static final class ProfitFeedHolder {
        /**
         * Volatile flag, read and written inside the synchronized startFeed.
         */
        private static volatile boolean started;

        /** Starts the platform-wide position-profit feed once (idempotent). */
        static synchronized void startFeed() {
            if (started) {
                return;
            }
            started = true;
            // The listener reads currentWindow at each snapshot, so whichever window is open
            // receives the data and the listener holds no window itself.
            Consumer<Map<String, Double>> listener = snapshot -> {
                MoneyManagerWindow window = currentWindow;
                if (window != null && snapshot != null) {
                    window.applyProfitFeed(snapshot);
                }
            };
            try {
                // A failure to register is printed to stderr; started stays true, so registration
                // is not tried again.
                ProfitCache.addListener(listener);
            } catch (Throwable t) {
                System.err.println("[MONEY-MANAGER] live profit feed not available: " + t.getMessage());
            }
        }
    }
}
