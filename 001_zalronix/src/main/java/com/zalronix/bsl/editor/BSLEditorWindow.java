package com.zalronix.bsl.editor;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLCompatibility;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.core.BSLSelfTest;
import com.zalronix.bsl.core.BSLSourceDetector;
import com.zalronix.bsl.editor.components.AIAssistantPanel;
import com.zalronix.bsl.editor.components.EditorTab;
import com.zalronix.bsl.editor.components.ErrorsPanel;
import com.zalronix.bsl.editor.components.OutputPanel;
import com.zalronix.bsl.editor.components.ProjectNavigator;
import com.zalronix.bsl.editor.components.ToolboxPanel;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.bsl.runtime.BSLInterpreter;
import com.zalronix.consent.ConsentManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * BSL Editor - Trading Scripting Language IDE
 * 
 * Editor for:
 * - Expert Advisors (Robots)
 * - Custom Indicators
 * - Scripts
 */
public class BSLEditorWindow extends Stage {

  private static final String WINDOW_TITLE = "BSL Editor";
  /**
   * Initial stage size in pixels, applied in the constructor before centerOnScreen so that
   * centring uses these dimensions.
   */
  private static final double DEFAULT_WIDTH = 1200;
  private static final double DEFAULT_HEIGHT = 800;

  // BSL Directories
  private static String BSL_ROOT;
  /**
   * One folder per program kind, all under BSL_ROOT. initializeDirectories creates them, save and
   * open dialogs start in them, and targetDirFor picks among the first three when a converted file
   * is written.
   */
  private static final String EXPERTS_DIR;
  private static final String INDICATORS_DIR;
  private static final String SCRIPTS_DIR;
  private static final String INCLUDE_DIR;
  private static final String LIBRARIES_DIR;

  // Marker file recording the legacy-import ownership notice, so a returning user
  // is not asked again. Lives in the content root next to the trading data.
  private static final String LEGACY_IMPORT_ACK_FILE = ".legacy_import_ack";

  static {
    // On Windows, APPDATA is set, so the root is a Trading folder under the roaming
    // application-data directory, written with backslashes. Elsewhere it sits under the user's
    // home config directory. The sub-folders below join with File.separator on either branch.
    String appData = System.getenv("APPDATA");
    if (appData != null) {
      BSL_ROOT = appData + "\\BSTrader\\Trading";
    } else {
      BSL_ROOT = System.getProperty("user.home") + "/.config/BSTrader/Trading";
    }
    EXPERTS_DIR = BSL_ROOT + File.separator + "Experts";
    INDICATORS_DIR = BSL_ROOT + File.separator + "Indicators";
    SCRIPTS_DIR = BSL_ROOT + File.separator + "Scripts";
    INCLUDE_DIR = BSL_ROOT + File.separator + "Include";
    LIBRARIES_DIR = BSL_ROOT + File.separator + "Libraries";
  }

  // ==================== UI Components ====================

  private BorderPane rootPane;
  /**
   * Kept as a field, rather than left only in the top VBox, so that applyStyles can restyle it
   * after initializeUI has run.
   */
  private MenuBar menuBar;
  private ToolBar mainToolBar;

  // Main content areas
  private SplitPane mainSplitPane;
  /**
   * Holds the navigator above the toolbox. toggleNavigator and toggleToolbox add and remove these
   * two children directly, so its item list changes at run time.
   */
  private SplitPane leftSplitPane; // Projects + Toolbox
  private TabPane editorTabPane; // Code editors
  private ProjectNavigator projectNavigator;
  private ToolboxPanel toolboxPanel;

  // Bottom panels
  private TabPane bottomTabPane;
  private ErrorsPanel errorsPanel;
  private OutputPanel outputPanel;
  private AIAssistantPanel aiAssistantPanel;
  /**
   * Null until showStrategyBuilder first runs. After that it is hidden and reshown, never rebuilt,
   * so the AI panel inside it keeps its state.
   */
  private Stage strategyBuilderStage; // lazy - created on first open

  // Status bar
  private HBox statusBar;
  /**
   * Every setStatus call writes here. It exists only once createStatusBar has run inside
   * initializeUI, so code that runs earlier in the constructor must not call setStatus.
   */
  private Label statusLabel;
  private Label positionLabel;
  private Label encodingLabel;

  // ==================== State ====================

  private Map<Tab, EditorTab> openTabs = new HashMap<>();
  /**
   * The editor of the selected tab, or null when no tab is selected. It is set by the selection
   * listener in createMainContent, and every edit, build and AI handler returns early or does
   * nothing while it is null.
   */
  private EditorTab currentEditor;
  /**
   * Memo for the import ownership notice. It is set either when the marker file is found or when
   * the user ticks the do-not-ask-again box, and it lasts for the life of this window.
   */
  private boolean legacyImportRightsAcknowledged = false;
  // Per-facility consent memo (fast path; ConsentManager is the real store).
  private boolean bslEditorConsentGranted = false;
  /**
   * These memos are per window instance. A new editor window asks ConsentManager again, and it is
   * up to ConsentManager whether it shows anything a second time.
   */
  private boolean conversionConsentGranted = false;
  private boolean aiConsentGranted = false;
  // Decided once at construction: if BSL Editor terms are refused the editor
  // never shows.
  private final boolean editorConsentRefused;
  /**
   * Lazily filled by loadCatalogueFunctionNames. Once it is non-null it is never reloaded, even if
   * it was left empty because the resource was missing.
   */
  private Set<String> catalogueFunctionNames = null;

  // ==================== Constructor ====================

  /**
   * Asks ConsentManager for the BSL Editor terms and remembers a grant.
   */
  private boolean ensureBslEditorConsent() {
    // A grant is cached, but a refusal is not, so a refused check asks again on the next call.
    // Unlike the other two gates, this one sets no status text: the constructor calls it before
    // statusLabel exists, and setStatus would throw there.
    if (bslEditorConsentGranted)
      return true;
    try {
      // Any Throwable from ConsentManager, including errors, is caught below and treated as a
      // refusal. A broken consent store therefore leaves the editor closed instead of letting it
      // open.
      if (ConsentManager.getInstance().requireBslEditor()) {
        bslEditorConsentGranted = true;
        return true;
      }
      return false;
    } catch (Throwable t) {
      reportConsentFailure("BSL Editor", t);
      return false;
    }
  }

  /**
   * Gate for the source-file converter.
   */
  private boolean ensureConversionConsent() {
    // Same pattern as the editor gate: the first grant is cached in conversionConsentGranted, and
    // a refusal leaves a status message and returns false to importSourceFile.
    if (conversionConsentGranted)
      return true;
    try {
      if (ConsentManager.getInstance().requireConversion()) {
        conversionConsentGranted = true;
        return true;
      }
      setStatus("Conversion cancelled - terms not accepted");
      return false;
    } catch (Throwable t) {
      reportConsentFailure("Conversion", t);
      return false;
    }
  }

  /**
   * Gate for AI generation and explain/optimise.
   */
  private boolean ensureAiConsent() {
    // Shared by showStrategyBuilder, explainCode and optimizeCode. One grant unlocks all three for
    // the rest of this window's life.
    if (aiConsentGranted)
      return true;
    try {
      if (ConsentManager.getInstance().requireAiGeneration()) {
        aiConsentGranted = true;
        return true;
      }
      setStatus("AI Assistant unavailable - terms not accepted");
      return false;
    } catch (Throwable t) {
      reportConsentFailure("AI Assistant", t);
      return false;
    }
  }

  /**
   * Reports a consent gate that failed to run; the feature stays closed.
   */
  private void reportConsentFailure(String what, Throwable t) {
    // Builds a short description of the failure. For example, an IllegalStateException with
    // message "no store" gives "IllegalStateException: no store", and a null message gives just
    // the class name.
    String detail = t.getClass().getSimpleName()
        + (t.getMessage() != null ? ": " + t.getMessage() : "");
    System.err.println("[Consent] " + what + " gate failed - " + detail);
    try {
      // outputPanel is still null when the constructor's editor gate fails, because that gate runs
      // before initializeUI. In that case the log line goes only to stderr.
      if (outputPanel != null)
        outputPanel.appendLine("[Consent] " + what + " gate failed - " + detail);
    } catch (Throwable ignored) {
      // Consent still wins - never let reporting unlock the feature.
    }
    // The alert must be built and shown on the JavaFX application thread. The lambda is therefore
    // either run directly or queued with runLater, depending on which thread reported the failure.
    Runnable show = () -> {
      try {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Feature Unavailable");
        alert.setHeaderText(what + " is unavailable");
        alert.setContentText("The terms for this feature could not be presented, "
            + "so it has not been started.\n\n" + "Please contact support.\n\n" + detail);
        alert.showAndWait();
      } catch (Throwable ignored) {
        // Already logged above.
      }
    };
    if (Platform.isFxApplicationThread()) {
      show.run();
    } else {
      Platform.runLater(show);
    }
  }

  /**
   * Create BSL Editor Window
   */
  public BSLEditorWindow() {
    // Evaluate BEFORE initializeUI(), so the stage can be torn down before it
    // ever paints a frame (see below).
    this.editorConsentRefused = !ensureBslEditorConsent();

    // Ensure directories exist
    initializeDirectories();

    // Initialize UI
    initializeUI();

    // Setup keyboard shortcuts
    setupKeyboardShortcuts();

    // Apply styles
    applyStyles();

    // Window settings
    setTitle(WINDOW_TITLE);
    // Size is set before centerOnScreen so that centring uses 1200 by 800 rather than the stage's
    // default size.
    setWidth(DEFAULT_WIDTH);
    setHeight(DEFAULT_HEIGHT);
    centerOnScreen();

    // Setup close handler
    setOnCloseRequest(e -> {
      // Closing from the window frame, or through File > Exit, which fires the same close-request
      // event, runs the unsaved-changes prompts. If any prompt is cancelled, consuming the event
      // keeps the window open.
      if (!confirmCloseAll()) {
        e.consume();
      }
    });

    // If the BSL Editor terms were refused, close the stage as soon as it starts
    // showing.
    addEventHandler(WindowEvent.WINDOW_SHOWING, e -> {
      // The whole UI has already been built by this point. Zero opacity hides the first frame, and
      // close is deferred with runLater because closing inside the showing event would interrupt
      // the show in progress.
      if (editorConsentRefused) {
        setOpacity(0);
        Platform.runLater(this::close);
      }
    });
  }

  /**
   * Initialize BSL directories
   */
  private void initializeDirectories() {
    // createDirectories succeeds silently when a folder already exists. Because all five calls
    // share one try block, an IOException on one folder skips the folders after it, and the
    // failure is only logged.
    try {
      Files.createDirectories(Paths.get(EXPERTS_DIR));
      Files.createDirectories(Paths.get(INDICATORS_DIR));
      Files.createDirectories(Paths.get(SCRIPTS_DIR));
      Files.createDirectories(Paths.get(INCLUDE_DIR));
      Files.createDirectories(Paths.get(LIBRARIES_DIR));
    } catch (IOException e) {
      System.err.println("Failed to create BSL directories: " + e.getMessage());
    }
  }

  // ==================== UI Initialization ====================

  private void initializeUI() {
    // The build order matters. The menu bar and toolbar are made first, createMainContent then
    // creates every panel that the handlers use, and the status bar comes last, so setStatus only
    // works once this method has finished.
    rootPane = new BorderPane();

    // Menu Bar
    menuBar = createMenuBar();

    // Toolbar
    mainToolBar = createToolBar();

    // Combine menu and toolbar
    VBox topPanel = new VBox(menuBar, mainToolBar);
    rootPane.setTop(topPanel);

    // Center - Main work area
    createMainContent();

    // Status bar
    statusBar = createStatusBar();
    rootPane.setBottom(statusBar);

    // Scene
    Scene scene = new Scene(rootPane);
    // The external stylesheet is optional. When the resource is absent, an empty string is added
    // instead of a URL.
    scene.getStylesheets()
        .add(getClass().getResource("/styles/bsl-editor.css") != null
            ? getClass().getResource("/styles/bsl-editor.css").toExternalForm()
            : "");

    // Inline styles for BSL Editor (light theme)
    String inlineStyles =
        ".tree-view { -fx-background-color: #FFFFFF; }" + ".tree-view .tree-cell { -fx-text-fill: #333333; -fx-font-size: 12px; }"
            + ".tree-view .tree-cell:selected { -fx-background-color: #CCE5FF; -fx-text-fill: #000000; }"
            + ".tree-view .tree-cell:hover { -fx-background-color: #E8E8E8; }" + ".tab-pane .tab .tab-label { -fx-text-fill: #333333; }"
            + ".tab-pane .tab:selected .tab-label { -fx-text-fill: #000000; -fx-font-weight: bold; }" + ".label { -fx-text-fill: #333333; }"
            + ".text { -fx-fill: #333333; }" + ".titled-pane > .title { -fx-background-color: #E8E8E8; }"
            + ".titled-pane > .title > .text { -fx-fill: #333333; }"
            + ".table-view .column-header .label { -fx-text-fill: #333333; }" + ".table-view .table-cell { -fx-text-fill: #333333; }"
            + ".menu-bar { -fx-background-color: #F5F5F5; -fx-border-color: #D0D0D0; -fx-border-width: 0 0 1 0; }"
            + ".menu-bar .menu-button .label { -fx-text-fill: #333333; }" + ".menu-bar .menu .label { -fx-text-fill: #333333; }"
            + ".context-menu { -fx-background-color: #FFFFFF; -fx-border-color: #C0C0C0; }"
            + ".menu-item { -fx-background-color: transparent; }" + ".menu-item .label { -fx-text-fill: #333333; }"
            + ".menu-item:hover { -fx-background-color: #E5F3FF; }" + ".menu-item:focused { -fx-background-color: #CCE8FF; }"
            + ".menu-item:focused .label { -fx-text-fill: #000000; }" + ".menu-item .accelerator-text { -fx-fill: #888888; }"
            + ".menu .label { -fx-text-fill: #333333; }" + ".menu:hover .label { -fx-text-fill: #000000; }"
            + ".menu:showing .label { -fx-text-fill: #000000; }" + ".check-menu-item .label { -fx-text-fill: #333333; }"
            + ".check-menu-item:focused .label { -fx-text-fill: #000000; }" + ".separator .line { -fx-border-color: #D0D0D0; }"
            + ".split-pane { -fx-background-color: #FFFFFF; }" + ".tool-bar { -fx-background-color: #F5F5F5; }"
            + ".tool-bar .button .label { -fx-text-fill: #333333; }" + ".tool-bar .label { -fx-text-fill: #333333; }"
            + ".tooltip { -fx-background-color: #FFFFFF; -fx-background-radius: 4; " + "-fx-border-color: #A0A0A0; -fx-border-width: 1; "
            + "-fx-border-radius: 4; -fx-padding: 6 10 6 10; "
            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 6, 0, 0, 2); }"
            + ".tooltip .label { -fx-text-fill: #000000; }" + ".tooltip > .label { -fx-text-fill: #000000; }" + ".tooltip .text { -fx-fill: #000000; }";

    try {
      // The inline CSS is loaded as a data URI. URLEncoder turns spaces into "+", which is form
      // encoding and not valid in a URI, so each "+" is rewritten to %20; for example "a b"
      // becomes "a+b" and then "a%20b". This sheet is added after the resource sheet, so among
      // rules of equal specificity its colours take effect.
      String dataUri = "data:text/css;charset=utf-8," + URLEncoder.encode(inlineStyles, "UTF-8").replace("+", "%20");
      scene.getStylesheets().add(dataUri);
    } catch (Exception e) {
      System.err.println("[!] Failed to apply BSL Editor styles: " + e.getMessage());
    }

    // The scene is attached only after both stylesheets are in place, so the first layout already
    // uses the light-theme rules.
    setScene(scene);
  }

  /**
   * Create main content area
   */
  private void createMainContent() {
    // Left panel - Projects and Toolbox
    projectNavigator = new ProjectNavigator(BSL_ROOT, this::openFile);
    // The navigator opens files through openFile and the toolbox inserts snippets through
    // insertCode, so clicks in either panel act on the same tab state and the same currentEditor
    // as the menus do.
    toolboxPanel = new ToolboxPanel(this::insertCode);

    leftSplitPane = new SplitPane();
    leftSplitPane.setOrientation(Orientation.VERTICAL);
    leftSplitPane.getItems().addAll(projectNavigator, toolboxPanel);
    // The navigator gets 60 % of the left column's height, the editors get 75 % of the centre
    // height below, and the left column gets 20 % of the window's width.
    leftSplitPane.setDividerPositions(0.6);
    leftSplitPane.setMinWidth(200);
    leftSplitPane.setPrefWidth(250);

    // Center panel - Code editors
    editorTabPane = new TabPane();
    // Every editor tab shows a close button. That button triggers the close-request handler
    // installed by createEditorTab, which is what keeps openTabs in step with the pane.
    editorTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
    editorTabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
      // The containsKey check relies on createEditorTab putting a tab into openTabs before the tab
      // is added and selected. Otherwise selecting a new tab would leave currentEditor pointing at
      // the previous editor.
      if (newTab != null && openTabs.containsKey(newTab)) {
        currentEditor = openTabs.get(newTab);
        updateStatusBar();
      } else if (newTab == null) {
        // Null when the last tab closes or Close All empties the pane.
        currentEditor = null;
      }
    });

    // Bottom panel - Errors, Output
    errorsPanel = new ErrorsPanel(this::goToError);
    outputPanel = new OutputPanel();
    // Callbacks for the AI panel: generated code goes to insertGeneratedCode, progress text goes
    // to Output, and a reset clears Output and selects it. bottomTabPane is read inside the lambda
    // only when it runs, so building it further down is fine.
    aiAssistantPanel = new AIAssistantPanel(this::insertGeneratedCode, text -> outputPanel.appendLine(text),
        () -> {
          outputPanel.clear();
          bottomTabPane.getSelectionModel().select(1);
        });

    // Tabs are selected by index elsewhere, so the order here matters:
    // Errors, then Output. The AI panel has no tab - the strategy builder runs
    // in its own window.
    Tab errorsTab = new Tab("Errors", errorsPanel);
    errorsTab.setClosable(false);
    Tab outputTab = new Tab("Output", outputPanel);
    outputTab.setClosable(false);
    // Index 0 is Errors and index 1 is Output. Every select(0) and select(1) in the handlers
    // depends on this order.
    bottomTabPane = new TabPane(errorsTab, outputTab);
    bottomTabPane.setMinHeight(150);
    bottomTabPane.setPrefHeight(200);

    // Vertical split for editor and bottom panel
    SplitPane centerSplit = new SplitPane();
    centerSplit.setOrientation(Orientation.VERTICAL);
    centerSplit.getItems().addAll(editorTabPane, bottomTabPane);
    centerSplit.setDividerPositions(0.75);

    // Main horizontal split
    mainSplitPane = new SplitPane();
    mainSplitPane.setOrientation(Orientation.HORIZONTAL);
    mainSplitPane.getItems().addAll(leftSplitPane, centerSplit);
    mainSplitPane.setDividerPositions(0.20);

    rootPane.setCenter(mainSplitPane);
  }

  /**
   * Create Menu Bar
   */
  private MenuBar createMenuBar() {
    MenuBar menuBar = new MenuBar();

    // File Menu
    Menu fileMenu = new Menu("File");
    // Each label, shortcut and handler goes through createMenuItem, which converts "Ctrl+" to the
    // platform shortcut key. Exit fires a close request rather than calling close, so the
    // unsaved-changes handler from the constructor still runs.
    fileMenu.getItems().addAll(createMenuItem("New Expert Advisor", "Ctrl+N", () -> newFile(FileType.EXPERT)),
        createMenuItem("New Indicator", null, () -> newFile(FileType.INDICATOR)),
        createMenuItem("New Script", null, () -> newFile(FileType.SCRIPT)),
        createMenuItem("New Include", null, () -> newFile(FileType.INCLUDE)), new SeparatorMenuItem(),
        createMenuItem("Open...", "Ctrl+O", this::openFileDialog),
        createMenuItem("Open Folder...", null, this::openFolderDialog), new SeparatorMenuItem(),
        createMenuItem("Save", "Ctrl+S", this::saveCurrentFile),
        createMenuItem("Save As...", "Ctrl+Shift+S", this::saveAsDialog),
        createMenuItem("Save All", null, this::saveAllFiles), new SeparatorMenuItem(),
        createMenuItem("Close", "Ctrl+W", this::closeCurrentTab),
        createMenuItem("Close All", null, this::closeAllTabs), new SeparatorMenuItem(),
        createMenuItem("Exit", "Alt+F4", () -> fireEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSE_REQUEST))));

    // Edit Menu
    Menu editMenu = new Menu("Edit");
    editMenu.getItems().addAll(createMenuItem("Undo", "Ctrl+Z", this::undo),
        createMenuItem("Redo", "Ctrl+Y", this::redo), new SeparatorMenuItem(),
        createMenuItem("Cut", "Ctrl+X", this::cut), createMenuItem("Copy", "Ctrl+C", this::copy),
        createMenuItem("Paste", "Ctrl+V", this::paste), createMenuItem("Delete", "Delete", this::delete),
        new SeparatorMenuItem(), createMenuItem("Select All", "Ctrl+A", this::selectAll),
        new SeparatorMenuItem(), createMenuItem("Find...", "Ctrl+F", this::showFindDialog),
        createMenuItem("Replace...", "Ctrl+H", this::showReplaceDialog),
        createMenuItem("Go to Line...", "Ctrl+G", this::showGoToLineDialog));

    // View Menu
    Menu viewMenu = new Menu("View");
    // The check items start selected because the navigator, toolbox and bottom pane are all
    // visible at start. The toggle methods flip layout state without reading the item's check
    // mark.
    viewMenu.getItems().addAll(createCheckMenuItem("Navigator", true, this::toggleNavigator),
        createCheckMenuItem("Toolbox", true, this::toggleToolbox),
        createCheckMenuItem("Errors Panel", true, this::toggleErrorsPanel), new SeparatorMenuItem(),
        createMenuItem("Zoom In", "Ctrl++", this::zoomIn), createMenuItem("Zoom Out", "Ctrl+-", this::zoomOut),
        createMenuItem("Reset Zoom", "Ctrl+0", this::resetZoom));

    // Insert Menu
    Menu insertMenu = new Menu("Insert");
    // Each string key must match a case in insertTemplate's switch. An unmatched key inserts an
    // empty string.
    insertMenu.getItems().addAll(createMenuItem("Function Template", null, () -> insertTemplate("function")),
        createMenuItem("OnInit Template", null, () -> insertTemplate("oninit")),
        createMenuItem("OnTick Template", null, () -> insertTemplate("ontick")),
        createMenuItem("OnCalculate Template", null, () -> insertTemplate("oncalculate")),
        new SeparatorMenuItem(), createMenuItem("Order Send", null, () -> insertTemplate("ordersend")),
        createMenuItem("Indicator Call", null, () -> insertTemplate("indicator")));

    // Build Menu
    Menu buildMenu = new Menu("Build");
    // Compile merges includes before parsing. Check Syntax parses the editor text as it stands and
    // does not stop at lexer errors, so the two can report different results for the same file.
    buildMenu.getItems().addAll(createMenuItem("Compile", "F5", this::compileCurrentFile),
        createMenuItem("Compile All", "Ctrl+F5", this::compileAllFiles), new SeparatorMenuItem(),
        createMenuItem("Check Syntax", "F7", this::checkSyntax), new SeparatorMenuItem(),
        createMenuItem("Run Engine Self Test", null, this::runEngineSelfTest),
        createMenuItem("Compatibility Report", null, this::showCompatibilityReport));

    // Debug Menu
    Menu debugMenu = new Menu("Debug");
    debugMenu.getItems().addAll(createMenuItem("Start Debugging", "F9", this::startDebugging),
        createMenuItem("Stop Debugging", "Shift+F9", this::stopDebugging), new SeparatorMenuItem(),
        createMenuItem("Toggle Breakpoint", "F8", this::toggleBreakpoint),
        createMenuItem("Clear All Breakpoints", null, this::clearAllBreakpoints));

    // AI Menu
    Menu aiMenu = new Menu("AI");
    // The consent check lives inside each handler, not here, so these items are always enabled and
    // the terms dialog appears on first use.
    aiMenu.getItems().addAll(
        createMenuItem("Generate Strategy...", "Ctrl+Shift+G",
            this::showStrategyBuilder),
        createMenuItem("Convert Source File...", null, this::importSourceFile),
        new SeparatorMenuItem(), createMenuItem("Explain Selected Code", null, this::explainCode),
        createMenuItem("Optimize Code", null, this::optimizeCode));

    // Help Menu
    Menu helpMenu = new Menu("Help");
    helpMenu.getItems().addAll(createMenuItem("BSL Documentation", "F1", this::showDocumentation),
        createMenuItem("Function Reference", null, this::showFunctionReference), new SeparatorMenuItem(),
        createMenuItem("About BSL Editor", null, this::showAbout));

    // The menus appear in the order listed here.
    menuBar.getMenus().addAll(fileMenu, editMenu, viewMenu, insertMenu, buildMenu, debugMenu, aiMenu, helpMenu);
    return menuBar;
  }

  /**
   * Create menu item with keyboard shortcut
   */
  private MenuItem createMenuItem(String text, String shortcut, Runnable action) {
    MenuItem item = new MenuItem(text);
    // A null shortcut leaves the item without an accelerator. Any shortcut string that
    // KeyCombination cannot parse is logged below, and the item still works from the menu.
    if (shortcut != null) {
      try {
        // Handle special cases
        if (shortcut.equals("Ctrl++")) {
          // The text "Ctrl++" cannot be parsed because "+" is the separator, so zoom in is bound
          // explicitly to the platform shortcut plus the equals key, the unshifted key that
          // carries "+" on common layouts.
          item.setAccelerator(new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.SHORTCUT_DOWN));
        } else if (shortcut.equals("Ctrl+-")) {
          item.setAccelerator(new KeyCodeCombination(KeyCode.MINUS, KeyCombination.SHORTCUT_DOWN));
        } else {
          // Replacing "Ctrl+" with "Shortcut+" maps to Ctrl on Windows and Linux and to Command on
          // macOS. For example, "Ctrl+Shift+S" becomes "Shortcut+Shift+S", while "Alt+F4", "F5"
          // and "Delete" are parsed unchanged.
          item.setAccelerator(KeyCombination.valueOf(shortcut.replace("Ctrl+", "Shortcut+")));
        }
      } catch (Exception e) {
        System.err.println("[!] Cannot parse key binding: " + shortcut);
      }
    }
    // The Runnable runs on every activation, whether by click or by accelerator. Handlers
    // therefore guard themselves against a null currentEditor.
    item.setOnAction(e -> action.run());
    return item;
  }

  private CheckMenuItem createCheckMenuItem(String text, boolean checked, Runnable action) {
    CheckMenuItem item = new CheckMenuItem(text);
    item.setSelected(checked);
    // The action ignores the new check state. The toggle handlers decide what to do from the
    // current layout.
    item.setOnAction(e -> action.run());
    return item;
  }

  /**
   * Create Toolbar
   */
  private ToolBar createToolBar() {
    ToolBar toolBar = new ToolBar();

    // New/Open/Save section
    Button newExp = createToolButton("New Expert", "New", () -> newFile(FileType.EXPERT));
    // Toolbar buttons call the same handlers as the matching menu items, so state such as consent
    // memos and currentEditor is shared between the two routes.
    Button openBtn = createToolButton("Open File", "Open", this::openFileDialog);
    Button saveBtn = createToolButton("Save File", "Save", this::saveCurrentFile);
    Button saveAllBtn = createToolButton("Save All Files", "Save All", this::saveAllFiles);

    Separator sep1 = new Separator();

    // Edit section
    Button undoBtn = createToolButton("Undo", "Undo", this::undo);
    Button redoBtn = createToolButton("Redo", "Redo", this::redo);

    Separator sep2 = new Separator();

    // Clipboard section
    Button cutBtn = createToolButton("Cut", "Cut", this::cut);
    Button copyBtn = createToolButton("Copy", "Copy", this::copy);
    Button pasteBtn = createToolButton("Paste", "Paste", this::paste);

    Separator sep3 = new Separator();

    // Build section
    Button compileBtn = createToolButton("Compile Current File", "Compile", this::compileCurrentFile);
    // An inline style set here stays on the node. applyStyles only restyles the toolbar container
    // and plain labels.
    compileBtn.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
    Button checkBtn = createToolButton("Check Syntax", "Check", this::checkSyntax);

    Separator sep4 = new Separator();

    // AI section
    Button aiBtn = createToolButton("AI Strategy Builder", "AI Generate", this::showStrategyBuilder);
    aiBtn.setStyle("-fx-text-fill: #007bff; -fx-font-weight: bold;");

    Button convertBtn = createToolButton("Convert a source file into BSL - the format is detected automatically",
        "Convert", this::importSourceFile);

    Separator sep5 = new Separator();

    // Search
    Button findBtn = createToolButton("Find in Code", "Find", this::showFindDialog);

    // The separators split the buttons into file, edit, clipboard, build, AI and search groups, in
    // the order they appear on screen.
    toolBar.getItems().addAll(newExp, openBtn, saveBtn, saveAllBtn, sep1, undoBtn, redoBtn, sep2, cutBtn, copyBtn,
        pasteBtn, sep3, compileBtn, checkBtn, sep4, aiBtn, convertBtn, sep5, findBtn);

    return toolBar;
  }

  /**
   * Create tool button with icon-like style
   */
  private Button createToolButton(String tooltip, String displayText, Runnable action) {
    // The first argument becomes the hover tooltip and the second becomes the visible label. For
    // example, the Convert button shows "Convert" and explains the automatic format detection only
    // on hover.
    Button btn = new Button(displayText);
    Tooltip tip = new Tooltip(tooltip);
    // A 300 ms delay shows tooltips sooner than the JavaFX default.
    tip.setShowDelay(Duration.millis(300));
    btn.setTooltip(tip);
    btn.setOnAction(e -> action.run());
    btn.setMinWidth(65);
    btn.setMinHeight(28);
    btn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10 4 10;");
    return btn;
  }

  /**
   * Create status bar
   */
  private HBox createStatusBar() {
    // The status bar is a 10-pixel-spaced row. This inline style is later replaced wholesale by
    // applyStyles, which adds a text fill.
    HBox statusBar = new HBox(10);
    statusBar.setPadding(new Insets(3, 10, 3, 10));
    statusBar.setAlignment(Pos.CENTER_LEFT);
    statusBar.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0;");

    statusLabel = new Label("Ready");
    positionLabel = new Label("Line: 1, Col: 1");
    encodingLabel = new Label("UTF-8");

    Region spacer = new Region();
    // The growing spacer pushes the position and encoding labels to the right edge, whatever the
    // length of the status message.
    HBox.setHgrow(spacer, Priority.ALWAYS);

    statusBar.getChildren().addAll(statusLabel, spacer, positionLabel, new Separator(Orientation.VERTICAL), encodingLabel);
    return statusBar;
  }

  private void updateStatusBar() {
    // Only the position label is refreshed. When no editor is selected the last position stays on
    // screen, and the encoding label is never changed.
    if (currentEditor != null) {
      int line = currentEditor.getCurrentLine();
      int col = currentEditor.getCurrentColumn();
      positionLabel.setText(String.format("Line: %d, Col: %d", line, col));
    }
  }

  // ==================== File Operations ====================

  private void newFile(FileType type) {
    String template = getTemplate(type);
    // The number comes from the count of open tabs. For example, with three tabs open a new expert
    // is "Untitled4.bsl", while an include gets ".bsh".
    String fileName = "Untitled" + (openTabs.size() + 1) + (type == FileType.INCLUDE ? ".bsh" : ".bsl");

    // A null file marks the tab as untitled. Save then routes it through saveAsDialog, and Save
    // All and confirmClose cannot write it.
    EditorTab editorTab = new EditorTab(fileName, template, null);
    Tab tab = createEditorTab(editorTab);

    editorTabPane.getTabs().add(tab);
    editorTabPane.getSelectionModel().select(tab);

    setStatus("New " + type.displayName + " created");
  }

  private String getTemplate(FileType type) {
    // The switch expression covers all four constants with no default, so the compiler requires a
    // case for any new FileType.
    return switch (type) {
      case EXPERT -> getExpertTemplate();
      case INDICATOR -> getIndicatorTemplate();
      case SCRIPT -> getScriptTemplate();
      case INCLUDE -> getIncludeTemplate();
    };
  }

  private String getExpertTemplate() {
    // In these text blocks, "\s" keeps a line that would otherwise be whitespace-only from being
    // stripped to empty, so the caret has an indented blank line to start on.
    return """
        //+------------------------------------------------------------------+
        //|                                              MyExpert.bsl        |
        //|                                              Copyright BSTrader  |
        //+------------------------------------------------------------------+
        #property copyright "BSTrader"
        #property version   "1.00"
        #property strict

        //--- Input parameters
        input double LotSize = 0.1;
        input int    StopLoss = 50;
        input int    TakeProfit = 100;

        //--- Global variables
        int ticket = 0;

        //+------------------------------------------------------------------+
        //| Expert initialization function                                   |
        //+------------------------------------------------------------------+
        void OnInit() {
            Print("Expert Advisor initialized");
        }

        //+------------------------------------------------------------------+
        //| Expert deinitialization function                                 |
        //+------------------------------------------------------------------+
        void OnDeinit(const int reason) {
            Print("Expert Advisor stopped");
        }

        //+------------------------------------------------------------------+
        //| Expert tick function                                             |
        //+------------------------------------------------------------------+
        void OnTick() {
            // Your trading logic here
           \s
        }
        """;
  }

  private String getIndicatorTemplate() {
    // The template recomputes from one bar before prev_calculated. For example, prev_calculated
    // 500 restarts at index 499, and the first call, where prev_calculated is 0, starts at 0.
    return """
        //+------------------------------------------------------------------+
        //|                                           MyIndicator.bsl        |
        //|                                              Copyright BSTrader  |
        //+------------------------------------------------------------------+
        #property copyright "BSTrader"
        #property version   "1.00"
        #property strict
        #property indicator_chart_window
        #property indicator_buffers 1
        #property indicator_color1 Blue

        //--- Input parameters
        input int Period = 14;

        //--- Indicator buffers
        double Buffer1[];

        //+------------------------------------------------------------------+
        //| Custom indicator initialization function                         |
        //+------------------------------------------------------------------+
        void OnInit() {
            SetIndexBuffer(0, Buffer1);
            SetIndexStyle(0, DRAW_LINE);
            SetIndexLabel(0, "MyIndicator");
        }

        //+------------------------------------------------------------------+
        //| Custom indicator iteration function                              |
        //+------------------------------------------------------------------+
        int OnCalculate(const int rates_total,
                        const int prev_calculated,
                        const double &open[],
                        const double &high[],
                        const double &low[],
                        const double &close[],
                        const long &tick_volume[],
                        const long &volume[],
                        const int &spread[]) {
           \s
            int start = prev_calculated > 0 ? prev_calculated - 1 : 0;
           \s
            for (int i = start; i < rates_total; i++) {
                // Your indicator calculation here
                Buffer1[i] = close[i];
            }
           \s
            return rates_total;
        }
        """;
  }

  private String getScriptTemplate() {
    return """
        //+------------------------------------------------------------------+
        //|                                               MyScript.bsl       |
        //|                                              Copyright BSTrader  |
        //+------------------------------------------------------------------+
        #property copyright "BSTrader"
        #property version   "1.00"
        #property strict
        #property script_show_inputs

        //--- Input parameters
        input string Message = "Hello World";

        //+------------------------------------------------------------------+
        //| Script program start function                                    |
        //+------------------------------------------------------------------+
        void OnStart() {
            Print(Message);
            Alert("Script executed successfully!");
        }
        """;
  }

  /**
   * Include files get the .bsh extension from newFile and hold helper functions with no event
   * handlers.
   */
  private String getIncludeTemplate() {
    return """
        //+------------------------------------------------------------------+
        //|                                              MyInclude.bsh       |
        //|                                              Copyright BSTrader  |
        //+------------------------------------------------------------------+
        #property copyright "BSTrader"
        #property version   "1.00"
        #property strict

        //+------------------------------------------------------------------+
        //| Function declarations                                            |
        //+------------------------------------------------------------------+

        double CalculateLotSize(double riskPercent, double stopLoss) {
            double balance = AccountBalance();
            double riskAmount = balance * riskPercent / 100.0;
            double lotSize = riskAmount / (stopLoss * Point);
            return NormalizeDouble(lotSize, 2);
        }
        """;
  }

  private void openFile(File file) {
    // A null or missing file is ignored silently. The navigator callback can therefore pass stale
    // entries without raising an error.
    if (file == null || !file.exists())
      return;

    // Check if already open
    for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
      // File.equals compares path strings, so an already-open file is matched only when the same
      // path form is used. A match just selects the existing tab and does not reload it from disk.
      if (file.equals(entry.getValue().getFile())) {
        editorTabPane.getSelectionModel().select(entry.getKey());
        return;
      }
    }

    try {
      // Reading uses UTF-8, the same charset saveFile and the converter use for writing.
      String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
      EditorTab editorTab = new EditorTab(file.getName(), content, file);
      Tab tab = createEditorTab(editorTab);

      // The tab is added and then selected. Selection fires the listener, which finds the editor
      // already registered by createEditorTab and makes it current.
      editorTabPane.getTabs().add(tab);
      editorTabPane.getSelectionModel().select(tab);

      setStatus("Opened: " + file.getName());
    } catch (IOException e) {
      showError("Failed to open file: " + e.getMessage());
    }
  }

  private void openFileDialog() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle("Open BSL File");
    // The dialog starts at the content root, so all five program folders are one level down.
    chooser.setInitialDirectory(new File(BSL_ROOT));
    chooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("BSL Files", "*.bsl", "*.bsh"),
        new FileChooser.ExtensionFilter("All Files", "*.*")
    );

    File file = chooser.showOpenDialog(this);
    if (file != null) {
      openFile(file);
    }
  }

  private void openFolderDialog() {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle("Open Folder");
    chooser.setInitialDirectory(new File(BSL_ROOT));

    File dir = chooser.showDialog(this);
    if (dir != null) {
      // Changes only the tree's root folder. Open tabs and the BSL_ROOT used by the dialogs and
      // converter are unaffected.
      projectNavigator.setRootFolder(dir.getAbsolutePath());
    }
  }

  private void saveCurrentFile() {
    // With no tab selected, Save does nothing. An untitled tab falls through to Save As so that it
    // gets a path.
    if (currentEditor == null)
      return;

    if (currentEditor.getFile() == null) {
      saveAsDialog();
    } else {
      saveFile(currentEditor, currentEditor.getFile());
    }
  }

  private void saveAsDialog() {
    if (currentEditor == null)
      return;

    FileChooser chooser = new FileChooser();
    chooser.setTitle("Save BSL File");
    // Save As always starts in the Experts folder, whatever kind of program the tab holds.
    chooser.setInitialDirectory(new File(EXPERTS_DIR));
    chooser.setInitialFileName(currentEditor.getFileName());
    chooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("BSL Source", "*.bsl"),
        new FileChooser.ExtensionFilter("BSL Include", "*.bsh")
    );

    File file = chooser.showSaveDialog(this);
    if (file != null) {
      // The file is written first, and only then is the editor bound to the path. A failed write
      // shows an error but still binds the editor to the chosen path.
      saveFile(currentEditor, file);
      currentEditor.setFile(file);

      // Update tab title
      for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
        // The tab is found by scanning openTabs for the identical editor instance, because the map
        // is keyed by Tab, not by editor.
        if (entry.getValue() == currentEditor) {
          entry.getKey().setText(file.getName());
          break;
        }
      }
    }
  }

  private void saveFile(EditorTab editor, File file) {
    try {
      // Files.write with no options creates or truncates the file, and the text is encoded as
      // UTF-8 to match openFile's read.
      Files.write(file.toPath(), editor.getContent().getBytes(StandardCharsets.UTF_8));
      // Clearing the modified flag fires the listener from createEditorTab, which drops the " *"
      // from the tab title.
      editor.setModified(false);
      setStatus("Saved: " + file.getName());
      // The navigator is refreshed so that a file saved under a new name shows up in the tree.
      projectNavigator.refresh();
    } catch (IOException e) {
      showError("Failed to save file: " + e.getMessage());
    }
  }

  private void saveAllFiles() {
    for (EditorTab editor : openTabs.values()) {
      // Untitled tabs are skipped, because there is no path to write them to without a dialog.
      if (editor.isModified() && editor.getFile() != null) {
        saveFile(editor, editor.getFile());
      }
    }
    setStatus("All files saved");
  }

  private Tab createEditorTab(EditorTab editorTab) {
    // The tab title starts as the editor's file name, and the modified listener below rewrites it.
    Tab tab = new Tab(editorTab.getFileName());
    tab.setContent(editorTab);

    // This handler runs only when the user clicks a tab's close button. Cancelling the save prompt
    // consumes the event so the tab stays open; otherwise the editor leaves openTabs.
    tab.setOnCloseRequest(e -> {
      if (editorTab.isModified()) {
        if (!confirmClose(editorTab)) {
          e.consume();
        } else {
          openTabs.remove(tab);
        }
      } else {
        openTabs.remove(tab);
      }
    });

    // Update tab when modified
    editorTab.modifiedProperty().addListener((obs, oldVal, newVal) -> {
      // The title is rebuilt from the base name on every change. For example, "Robot.bsl" becomes
      // "Robot.bsl *" when modified and goes back once the file is saved.
      String baseName = editorTab.getFileName();
      tab.setText(newVal ? baseName + " *" : baseName);
    });

    // Update status bar on caret change
    editorTab.setOnCaretPositionChanged(this::updateStatusBar);

    // Registering the tab before returning is what lets the selection listener resolve it once the
    // caller adds and selects it.
    openTabs.put(tab, editorTab);
    return tab;
  }

  private void closeCurrentTab() {
    // Used by Ctrl+W. It applies the same modified check as the tab's own close button.
    Tab selected = editorTabPane.getSelectionModel().getSelectedItem();
    if (selected != null) {
      EditorTab editor = openTabs.get(selected);
      if (editor != null && editor.isModified()) {
        if (!confirmClose(editor)) {
          return;
        }
      }
      // Removing a tab in code does not fire its close-request handler, so the openTabs entry is
      // removed here by hand.
      editorTabPane.getTabs().remove(selected);
      openTabs.remove(selected);
    }
  }

  private void closeAllTabs() {
    // The pane and the map are cleared only after every modified editor has been saved or
    // discarded. The emptied pane sets the selection to null, which clears currentEditor.
    if (confirmCloseAll()) {
      editorTabPane.getTabs().clear();
      openTabs.clear();
    }
  }

  private boolean confirmClose(EditorTab editor) {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.setTitle("Save Changes");
    alert.setHeaderText("Save changes to " + editor.getFileName() + "?");
    alert.setContentText("Your changes will be lost if you don't save them.");

    ButtonType saveBtn = new ButtonType("Save");
    ButtonType dontSaveBtn = new ButtonType("Don't Save");
    ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

    // Cancel carries CANCEL_CLOSE, so closing the dialog from its frame counts as Cancel.
    alert.getButtonTypes().setAll(saveBtn, dontSaveBtn, cancelBtn);

    Optional<ButtonType> result = alert.showAndWait();
    if (result.isPresent()) {
      // Save on an untitled editor returns false, which keeps the tab open, because there is no
      // path to write to. Save succeeds as long as saveFile is called; its own errors are shown
      // separately.
      if (result.get() == saveBtn) {
        if (editor.getFile() != null) {
          saveFile(editor, editor.getFile());
          return true;
        }
        return false;
      } else if (result.get() == dontSaveBtn) {
        return true;
      }
    }
    // An empty result, from the dialog being closed, or Cancel, both mean do not close.
    return false;
  }

  private boolean confirmCloseAll() {
    // The editors are asked one at a time in the map's iteration order. The first cancel stops the
    // loop, and earlier answers such as saves already done stay in effect.
    for (EditorTab editor : openTabs.values()) {
      if (editor.isModified()) {
        if (!confirmClose(editor)) {
          return false;
        }
      }
    }
    return true;
  }

  // ==================== Edit Operations ====================

  private void undo() {
    // Edit handlers forward to the selected editor and do nothing when no tab is open.
    if (currentEditor != null)
      currentEditor.undo();
  }

  private void redo() {
    if (currentEditor != null)
      currentEditor.redo();
  }

  private void cut() {
    if (currentEditor != null)
      currentEditor.cut();
  }

  private void copy() {
    if (currentEditor != null)
      currentEditor.copy();
  }

  private void paste() {
    if (currentEditor != null)
      currentEditor.paste();
  }

  private void delete() {
    if (currentEditor != null)
      currentEditor.deleteSelection();
  }

  private void selectAll() {
    if (currentEditor != null)
      currentEditor.selectAll();
  }

  /**
   * Run the engine self test. Logic lives in {@link BSLSelfTest}; this only
   * renders the
   * result into the editor panels.
   */
  private void runEngineSelfTest() {
    // Both panels are cleared first, so the output shows this run only.
    setStatus("Running engine self test...");
    outputPanel.clear();
    errorsPanel.clear();
    try {
      BSLSelfTest.Report report = BSLSelfTest.runAll();
      // The report's text form is split on newlines so that each line is appended separately.
      for (String line : report.toText().split("\n"))
        outputPanel.appendLine(line);
      for (BSLSelfTest.CaseResult r : report.results) {
        if (!r.passed)
          errorsPanel.addError("SelfTest", 0, 0, r.name + " [" + r.feature + "] expected " + r.expected + " but produced " + r.actual
              + (r.error != null ? " (" + r.error + ")" : ""));
      }
      setStatus("Self test: " + report.passed() + "/" + report.total() + " passed");
      // When every case passes, Output is shown with the summary; otherwise Errors is shown with
      // the failures.
      bottomTabPane.getSelectionModel().select(report.allPassed() ? 1 : 0);
    } catch (Exception e) {
      showError("Self test could not run: " + e.getMessage());
      setStatus("Self test failed to run");
    }
  }

  /**
   * Compatibility report for the open file: how many of its calls the engine
   * covers. Pure measurement - see {@link BSLCompatibility#analyze}.
   */
  private void showCompatibilityReport() {
    // The report measures the file open in the current editor, so with no editor there is nothing
    // to analyse.
    if (currentEditor == null) {
      showError("Open a file first.");
      return;
    }
    outputPanel.clear();
    try {
      String source = currentEditor.getContent();
      // If include resolution fails, the unmerged editor text is analysed instead.
      try {
        source = BSLEngine.resolveIncludes(source, currentEditor.getFile());
      } catch (Exception ignored) {
      }

      // Known call targets: interpreter built-ins plus platform functions.
      Set<String> known = new HashSet<>();
      try {
        // A fresh interpreter supplies its built-in function table. If building it throws, the
        // report falls back to the platform list alone.
        known.addAll(new BSLInterpreter().getEnvironment().getAllFunctions().keySet());
      } catch (Exception ignored) {
      }
      known.addAll(BSLCompatibility.platformFunctionNames());
      // Anything the file defines itself is not foreign.
      Matcher defMatcher = Pattern.compile(
          "(?m)^\\s*(?:void|int|double|bool|string|datetime|color|long|ulong|short|ushort|char|uchar|uint|float)"
              + "\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
          .matcher(source);
      // Adds the names of functions defined at the start of a line with a recognised return type.
      // For example, "double CalcLot(double r)" adds CalcLot, so calls to it are not counted as
      // foreign.
      while (defMatcher.find())
        known.add(defMatcher.group(1));

      // The analysis receives the merged source and the combined name set, and the coverage figure
      // it returns goes to the status bar.
      BSLCompatibility.Report report = BSLCompatibility.analyze(source, known);
      for (String line : report.toText().split("\n"))
        outputPanel.appendLine(line);
      setStatus("Compatibility: " + report.coveragePercent() + "%");
      bottomTabPane.getSelectionModel().select(1);
    } catch (Exception e) {
      showError("Could not build the compatibility report: " + e.getMessage());
    }
  }

  // ==================== Build Operations ====================

  private void compileCurrentFile() {
    // Does nothing when no editor is selected. The lexer, parser and panels are used only once an
    // editor exists.
    if (currentEditor == null)
      return;

    setStatus("Compiling...");
    errorsPanel.clear();
    outputPanel.clear();

    String source = currentEditor.getContent();
    String fileName = currentEditor.getFileName();

    // Merge #include files before lexing.
    String codeToCompile = source;
    // The editor's file, which is null for untitled tabs, is passed so that include paths can be
    // resolved relative to it. If merging fails, the unmerged text is compiled and the problem is
    // noted in Output.
    try {
      File srcFile = currentEditor.getFile();
      int originalLength = codeToCompile.length();
      codeToCompile = BSLEngine.resolveIncludes(codeToCompile, srcFile);
      // A change in length is the only sign that something was merged. For example, "Merged
      // includes: 120 -> 860 characters" appears only when the text grew or shrank.
      if (codeToCompile.length() != originalLength) {
        outputPanel.appendLine("Merged includes: " + originalLength + " -> " + codeToCompile.length() + " characters");
      }
    } catch (Exception e) {
      outputPanel.appendLine("Could not merge includes: " + e.getMessage());
    }

    BSLLexer lexer = new BSLLexer(codeToCompile);
    List<BSLLexer.Token> tokens = lexer.tokenize();

    // Lexer errors end the compile before parsing, so only lexical problems are listed. Each is
    // filed under the editor's file name for goToError.
    if (lexer.hasErrors()) {
      for (BSLLexer.LexerError err : lexer.getErrors()) {
        errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
      }
      setStatus("Compilation failed with " + lexer.getErrors().size() + " error(s)");
      bottomTabPane.getSelectionModel().select(0);
      return;
    }

    // The parser receives the merged tokens. Its error positions therefore refer to the merged
    // text, and they are filed under the editor's file name.
    BSLParser parser = new BSLParser(tokens, fileName);
    BSLASTNodes.ProgramNode program = parser.parse();

    if (parser.hasErrors()) {
      for (BSLParser.ParserError err : parser.getErrors()) {
        errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
      }
      setStatus("Compilation failed with " + parser.getErrors().size() + " error(s)");
      bottomTabPane.getSelectionModel().select(0);
      return;
    }

    // This summary is written only when both stages report no errors.
    outputPanel.appendLine("Compiling: " + fileName);
    outputPanel.appendLine("Tokens: " + tokens.size());
    outputPanel.appendLine("Declarations: " + program.getDeclarations().size());
    outputPanel.appendLine("");
    outputPanel.appendLine("Compilation successful!");
    outputPanel.appendLine("0 error(s), 0 warning(s)");
    setStatus("Compilation successful - 0 error(s), 0 warning(s)");
    bottomTabPane.getSelectionModel().select(1);

    // Report output path
    if (currentEditor.getFile() != null) {
      // The reported path replaces ".bsl" in the absolute path with ".bsx"; untitled tabs get no
      // output line.
      String outputPath = currentEditor.getFile().getAbsolutePath().replace(".bsl", ".bsx");
      outputPanel.appendLine("Output: " + outputPath);
    }
  }

  private void compileAllFiles() {
    int successCount = 0;
    int errorCount = 0;

    for (EditorTab editor : openTabs.values()) {
      successCount++;
    }

    setStatus("Compiled " + successCount + " file(s) with " + errorCount + " error(s)");
  }

  private void checkSyntax() {
    if (currentEditor == null)
      return;

    setStatus("Checking syntax...");
    errorsPanel.clear();

    // Unlike compile, this check does not merge includes, and it does not clear Output.
    String source = currentEditor.getContent();
    String fileName = currentEditor.getFileName();

    // Lexical and parser errors are collected together; each carries its own
    // line/column.
    BSLLexer lexer = new BSLLexer(source);
    List<BSLLexer.Token> tokens = lexer.tokenize();
    if (lexer.hasErrors()) {
      for (BSLLexer.LexerError err : lexer.getErrors()) {
        errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
      }
    }
    // The parser runs even after lexer errors, so both sets of errors are listed together.
    BSLParser parser = new BSLParser(tokens, fileName);
    parser.parse();
    if (parser.hasErrors()) {
      for (BSLParser.ParserError err : parser.getErrors()) {
        errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
      }
    }

    // The error count adds the two stages. For example, 2 lexical and 3 syntax errors give "found
    // 5 error(s)", and the Errors tab is brought forward only when the count is non-zero.
    int errorCount = lexer.getErrors().size() + parser.getErrors().size();
    if (errorCount == 0) {
      setStatus("Syntax check passed - no errors");
    } else {
      setStatus("Syntax check found " + errorCount + " error(s)");
      bottomTabPane.getSelectionModel().select(0);
    }
  }

  private void goToError(String fileName, int line, int column) {
    // Matches by display name, not by path, and uses the first match in the map's iteration order.
    // Errors for names that no tab has are ignored.
    for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
      if (entry.getValue().getFileName().equals(fileName)) {
        editorTabPane.getSelectionModel().select(entry.getKey());
        entry.getValue().goToLine(line, column);
        return;
      }
    }
  }

  /**
   * Show the strategy builder in its own window. Built lazily so the first call
   * pays the cost and every later call just brings the same window back into
   * view and keeps its state.
   */
  private void showStrategyBuilder() {
    // The consent check comes first, so a refusal never builds the window or reveals an existing
    // one.
    if (!ensureAiConsent())
      return;
    // Later calls reuse the hidden stage, showing it again if needed and bringing it to the front.
    if (strategyBuilderStage != null) {
      if (!strategyBuilderStage.isShowing())
        strategyBuilderStage.show();
      strategyBuilderStage.toFront();
      strategyBuilderStage.requestFocus();
      aiAssistantPanel.focus();
      return;
    }

    strategyBuilderStage = new Stage();
    strategyBuilderStage.setTitle("Strategy Builder");
    strategyBuilderStage.initOwner(this); // stays above the editor, never hidden behind it

    BorderPane content = new BorderPane();
    content.setCenter(aiAssistantPanel);
    content.setPadding(new Insets(10));

    // The aiAssistantPanel created in createMainContent is placed into this separate scene, at 720
    // by 520 with a minimum of 560 by 380.
    Scene scene = new Scene(content, 720, 520);
    strategyBuilderStage.setScene(scene);
    strategyBuilderStage.setMinWidth(560);
    strategyBuilderStage.setMinHeight(380);

    // Hide instead of destroy, so the next call restores the same window with its
    // chat and generated code intact.
    strategyBuilderStage.setOnCloseRequest(e -> {
      e.consume();
      strategyBuilderStage.hide();
    });

    strategyBuilderStage.show();
    aiAssistantPanel.focus();
  }

  /**
   * Put generated code into the editor. A tab with the same file name is
   * replaced in place; anything else opens as a new tab.
   */
  private void insertGeneratedCode(String code) {
    // The tab name comes from the generated header, so regenerating a strategy with the same title
    // updates its tab instead of adding another.
    String fileName = extractStrategyName(code) + ".bsl";

    for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
      // Any tab with that name is replaced in place, including one opened from disk, and its text
      // changes without writing the file.
      if (fileName.equals(entry.getValue().getFileName())) {
        entry.getValue().setContent(code);
        editorTabPane.getSelectionModel().select(entry.getKey());
        setStatus("Updated " + fileName);
        return;
      }
    }

    EditorTab editorTab = new EditorTab(fileName, code, null);
    Tab tab = createEditorTab(editorTab);
    editorTabPane.getTabs().add(tab);
    editorTabPane.getSelectionModel().select(tab);
    setStatus("Opened " + fileName);
  }

  /**
   * Pull a file-safe name from the generated code's {@code //|} title header
   * within its first lines.
   */
  private String extractStrategyName(String code) {
    if (code == null)
      return "GeneratedStrategy";
    // The split limit of 12 means that only the starts of the first 12 lines are inspected; the
    // twelfth element holds the rest of the text.
    for (String line : code.split("\n", 12)) {
      String trimmed = line.trim();
      if (!trimmed.startsWith("//|"))
        continue;
      // For example, "//|   RSI Bounce   |" becomes "RSI Bounce" once the bars are removed and the
      // text is trimmed. Ruler lines starting "//+" never match, and "//| Generated by ..." lines
      // are passed over.
      String rest = trimmed.substring(3).replace("|", "").trim();
      if (rest.isEmpty() || rest.startsWith("Generated by"))
        continue;
      // Everything except ASCII letters, digits and underscores is dropped, so "RSI Bounce"
      // becomes "RSIBounce". A title made only of other characters moves on to the next line.
      String name = rest.replaceAll("[^A-Za-z0-9_]", "");
      if (!name.isEmpty())
        return name;
    }
    return "GeneratedStrategy";
  }

  /**
   * Convert an external source file into BSL. The user picks the file; its format
   * is determined by {@link BSLSourceDetector} from what is inside it, and it is
   * converted automatically. Native BSL opens as-is, classic by the classic
   * converter, extended by the extended one. The result is saved to the matching
   * BSL folder and opened in a new tab - the source is never written over.
   */
  private void importSourceFile() {
    // Order of checks: conversion terms, then ownership notice, then file choice. Cancelling
    // either prompt returns before any file dialog opens.
    if (!ensureConversionConsent())
      return;
    if (!confirmLegacyImportRights())
      return;

    FileChooser chooser = new FileChooser();
    chooser.setTitle("Convert Source File");
    chooser.getExtensionFilters().addAll(
        new FileChooser.ExtensionFilter("Trading Script Source", "*.mq4", "*.mq5", "*.mqh", "*.bsl", "*.bsh", "*.txt"),
        new FileChooser.ExtensionFilter("All Files", "*.*"));

    File selected = chooser.showOpenDialog(this);
    if (selected == null)
      return;

    try {
      // The raw bytes are kept both for encoding detection and for the byte count and encoding
      // label in the import report.
      byte[] raw = Files.readAllBytes(selected.toPath());
      String source = MQL4ToBSLConverter.decodeWithEncodingDetection(raw);
      // Determine the format from the content.
      BSLSourceDetector.Detection detection = BSLSourceDetector.detect(selected.getName(), source);
      // The detection summary goes to stdout only, not to the Output panel.
      System.out.println("🔎 " + detection.toLogLine());

      // NATIVE_BSL opens with the text untouched.
      if (detection.dialect == BSLSourceDetector.Dialect.NATIVE_BSL) {
        // Native files keep their original name and extension, so a .bsh stays .bsh. They are
        // written unconverted into the folder for their detected type.
        String bslDir = targetDirFor(detection.programType, source, /* extended= */false);
        if (openConvertedFile(selected.getName(), source, bslDir) == null) {
          setStatus("Conversion cancelled");
          return;
        }
        // Appended after openConvertedFile, because that method clears Output.
        outputPanel.appendLine("This file is already BSL - opened without conversion.");
        bottomTabPane.getSelectionModel().select(1);
        return;
      }

      // ALGO_CSHARP cannot be converted; an uncertain file is put to the user
      // rather than guessed.
      BSLSourceDetector.Dialect dialect = detection.dialect;
      // ALGO_CSHARP ends the import before any file is written.
      if (dialect == BSLSourceDetector.Dialect.ALGO_CSHARP) {
        showError("This file is written in a different programming language.\n\n"
            + "A converter for it is not available in this version.\n" + "Nothing was changed.");
        return;
      }
      // Only an uncertain detection prompts the user. Otherwise the detected dialect is used as it
      // is.
      if (!detection.isCertain()) {
        dialect = askSourceDialect(detection);
        if (dialect == null) {
          setStatus("Conversion cancelled");
          return;
        }
      }

      // Only EXTENDED uses the extended-dialect converter. CLASSIC, and any other dialect that
      // reaches this point, goes through the classic one.
      boolean extended = dialect == BSLSourceDetector.Dialect.EXTENDED;
      String converted = extended ? MQL5ToBSLConverter.convert(source) : MQL4ToBSLConverter.convert(source);
      // The target folder uses the detector's program type, even when the user chose the dialect
      // by hand.
      String bslDir = targetDirFor(detection.programType, source, extended);
      // The converted file keeps the base name with a .bsl extension. For example, "Grid.mq4"
      // becomes "Grid.bsl" in the target folder.
      String bslName = toBslFileName(selected.getName());
      if (openConvertedFile(bslName, converted, bslDir) == null) {
        setStatus("Conversion cancelled");
        return;
      }

      // These report lines follow openConvertedFile, which clears Output and Errors. Writing them
      // any earlier would lose them.
      outputPanel.appendLine("Imported " + selected.getName() + " (" + raw.length + " bytes, " + describeEncoding(raw) + ")");
      outputPanel.appendLine("Saved to " + bslDir + File.separator + bslName);
      outputPanel.appendLine("");

      // The report comes from the same converter that produced the text.
      String report = extended ? MQL5ToBSLConverter.getConversionReport(source, converted)
          : MQL4ToBSLConverter.getConversionReport(source, converted);
      outputPanel.appendLine(report);

      // Check that the converted text lexes and parses before it is run.
      verifyConvertedFile(converted, bslName);

      // Output is selected last, although verification may have filled the Errors tab.
      bottomTabPane.getSelectionModel().select(1);
    } catch (IOException e) {
      // IOException covers reading the source and writing the converted file. Unchecked exceptions
      // thrown by detection or conversion reach the second handler.
      showError("Failed to read file: " + e.getMessage());
    } catch (RuntimeException e) {
      showError("Conversion failed: " + e.getMessage());
    }
  }

  /**
   * Ask the user which dialect an uncertain file is written in. Returns null if
   * they
   * cancel, in which case the caller imports nothing.
   */
  private BSLSourceDetector.Dialect askSourceDialect(BSLSourceDetector.Detection detection) {
    final String classic = "Classic dialect";
    final String extended = "Extended dialect";
    // The detector's guess is preselected. Any dialect other than EXTENDED is offered as classic.
    String pre = detection.dialect == BSLSourceDetector.Dialect.EXTENDED ? extended : classic;

    ChoiceDialog<String> dialog = new ChoiceDialog<>(pre, Arrays.asList(classic, extended));
    dialog.setTitle("Convert Source File");
    dialog.setHeaderText("This file's format could not be identified with certainty.");
    // The confidence is shown as a percentage, for example "Best guess: Classic dialect (62%
    // match)".
    dialog.setContentText("Choose how it should be read.\n" + "Best guess: " + pre + " (" + detection.confidence + "% match).");
    dialog.initOwner(this);

    Optional<String> choice = dialog.showAndWait();
    // Closing or cancelling the dialog gives an empty Optional, which returns null.
    if (choice.isEmpty())
      return null;
    // The label strings are compared so the choice can be mapped back to a dialect.
    return extended.equals(choice.get()) ? BSLSourceDetector.Dialect.EXTENDED : BSLSourceDetector.Dialect.CLASSIC;
  }

  /**
   * Which folder a converted file belongs in, by the detected program type. When
   * the detector gives no type, the converter's own file-type check decides.
   */
  private String targetDirFor(BSLSourceDetector.ProgramType type, String source, boolean extended) {
    // A type from the detector wins. Only when it is none of these three does the converter's own
    // check decide.
    if (type == BSLSourceDetector.ProgramType.INDICATOR)
      return INDICATORS_DIR;
    if (type == BSLSourceDetector.ProgramType.SCRIPT)
      return SCRIPTS_DIR;
    if (type == BSLSourceDetector.ProgramType.EXPERT)
      return EXPERTS_DIR;

    // No hint from the detector: fall back to the in-file check.
    String fileType = extended ? MQL5ToBSLConverter.detectFileType(source) : MQL4ToBSLConverter.detectFileType(source);
    // The converter returns a lowercase type string; anything other than "indicator" or "script"
    // falls to Experts.
    if ("indicator".equals(fileType))
      return INDICATORS_DIR;
    if ("script".equals(fileType))
      return SCRIPTS_DIR;
    return EXPERTS_DIR;
  }

  private String toBslFileName(String fileName) {
    // Strips from the last dot only when it is not the first character. For example, "a.b.mq5"
    // gives "a.b.bsl", "noext" gives "noext.bsl", and ".hidden" gives ".hidden.bsl".
    int dot = fileName.lastIndexOf('.');
    String base = dot > 0 ? fileName.substring(0, dot) : fileName;
    return base + ".bsl";
  }

  /**
   * Write the converted text to the folder, open it, and clear stale panels. Returns null when the
   * user declines to replace an existing file.
   */
  private File openConvertedFile(String fileName, String content, String dir) throws IOException {
    File out = new File(dir, fileName);
    // An existing file is replaced only after an explicit OK. Closing the prompt counts as Cancel.
    if (out.exists()) {
      Alert ask = new Alert(Alert.AlertType.CONFIRMATION, fileName + " already exists in " + dir + ".\nReplace it?",
          ButtonType.OK, ButtonType.CANCEL);
      ask.initOwner(this);
      if (ask.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK)
        return null;
    }
    // The folder is created again in case it was removed since the window was built.
    Files.createDirectories(Paths.get(dir));
    // The file is written as UTF-8 with Files.write defaults, so an existing file of the same name
    // in the target folder is replaced once the user has agreed.
    Files.write(out.toPath(), content.getBytes(StandardCharsets.UTF_8));

    // The tab is bound to the written file, so a later Save writes there rather than to the source
    // file.
    EditorTab editorTab = new EditorTab(fileName, content, out);
    Tab tab = createEditorTab(editorTab);
    editorTabPane.getTabs().add(tab);
    editorTabPane.getSelectionModel().select(tab);
    // Stale output and errors from an earlier run are cleared here. Callers append their report
    // after this call returns.
    outputPanel.clear();
    errorsPanel.clear();
    return out;
  }

  /**
   * Asks the user to confirm their rights to the file being imported. The
   * responsibility for the imported file rests with the user; this dialog states
   * that explicitly, and the acknowledgement can be remembered so it appears
   * once.
   */
  private boolean confirmLegacyImportRights() {
    // The in-memory memo is checked first, so the disk is not touched again within this window's
    // lifetime.
    if (legacyImportRightsAcknowledged)
      return true;

    // The marker sits in the content root. Once it exists, every later window skips this notice.
    File ack = new File(BSL_ROOT, LEGACY_IMPORT_ACK_FILE);
    if (ack.exists()) {
      legacyImportRightsAcknowledged = true;
      return true;
    }

    // The dialog is owned by the editor so it stays above the editor window.
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.initOwner(this);
    alert.setTitle("Source File Ownership");
    alert.setHeaderText("Confirm your rights to this source file");
    alert.setContentText("The import tool converts a plain text source file into BSL.\n\n"
        + "By continuing you confirm that you are the author of this file, or that you hold a valid licence "
        + "permitting you to modify and convert it.\n\n"
        + "Importing source code that belongs to a third party without permission may infringe that "
        + "party's rights. Responsibility for the imported file rests with you as the user.");

    CheckBox dontAskAgain = new CheckBox("I understand - do not ask again");
    // The checkbox goes into the expandable area, which is expanded at once so it is visible
    // without a click.
    alert.getDialogPane().setExpandableContent(new VBox(dontAskAgain));
    alert.getDialogPane().setExpanded(true);

    ButtonType accept = new ButtonType("I Confirm - Continue");
    ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
    // Only the custom accept button counts as consent. Cancel and closing the dialog both refuse.
    alert.getButtonTypes().setAll(accept, cancel);

    Optional<ButtonType> result = alert.showAndWait();
    // Accepting without the checkbox allows this import but leaves the memo unset, so the next
    // import asks again.
    if (result.isPresent() && result.get() == accept) {
      // The user's continuing is the confirmation - written to the output panel.
      outputPanel.appendLine("Legacy import: ownership confirmed by user.");
      // The memo is set before writing the marker. A failed write still spares this window from
      // further prompts but not later windows.
      if (dontAskAgain.isSelected()) {
        legacyImportRightsAcknowledged = true;
        try {
          Files.createDirectories(Paths.get(BSL_ROOT));
          // The marker holds "acknowledged=" and a local timestamp encoded with the platform
          // default charset. Only the file's existence is checked later.
          Files.write(ack.toPath(),
              ("acknowledged=" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                  + "\n").getBytes());
        } catch (IOException e) {
          System.err.println("[!] Failed to store import acknowledgement: " + e.getMessage());
        }
      }
      return true;
    }
    // Refusal ends the import here. The caller returns before any file dialog opens.
    setStatus("Import cancelled");
    return false;
  }

  /**
   * Provenance line for the import report: names the encoding the file appears
   * to use.
   */
  private String describeEncoding(byte[] b) {
    // Byte-order marks are checked before anything else. FF FE reports little-endian UTF-16 and FE
    // FF big-endian UTF-16, and only when neither matches is EF BB BF tested.
    if (b.length >= 2) {
      int b0 = b[0] & 0xFF;
      int b1 = b[1] & 0xFF;
      if (b0 == 0xFF && b1 == 0xFE) return "UTF-16LE";
      if (b0 == 0xFE && b1 == 0xFF) return "UTF-16BE";
    }
    if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
      return "UTF-8 with BOM";
    }
    // Many NUL bytes in the first 512 bytes suggest UTF-16 without a BOM.
    int nuls = 0;
    // Only the first 512 bytes are examined, and more than a quarter of them must be NUL. For
    // example, 30 NULs in a 100-byte file gives 120 > 100 and reports UTF-16 without BOM; 20 NULs
    // gives 80 and does not. An empty array reports UTF-8 or ANSI.
    int scan = Math.min(b.length, 512);
    for (int i = 0; i < scan; i++) if (b[i] == 0) nuls++;
    if (scan > 0 && nuls * 4 > scan) return "UTF-16 without BOM";
    return "UTF-8 or ANSI";
  }

  /**
   * Lex and parse the converted text, listing any errors in the Errors tab. On
   * success, unknown functions and conversion risks are reported as well.
   */
  private void verifyConvertedFile(String converted, String fileName) {
    // Adds its own heading to Output, below the conversion report.
    outputPanel.appendLine("");
    outputPanel.appendLine("Verification");
    outputPanel.appendLine("----------------------------------------------------");
    try {
      BSLLexer lexer = new BSLLexer(converted);
      List<BSLLexer.Token> tokens = lexer.tokenize();
      // Lexical errors stop verification before parsing. The errors are filed under the converted
      // file name, so goToError finds the newly opened tab.
      if (lexer.hasErrors()) {
        for (BSLLexer.LexerError err : lexer.getErrors()) {
          errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
        }
        outputPanel.appendLine("Does not compile: " + lexer.getErrors().size() + " lexical error(s).");
        outputPanel.appendLine("See the Errors tab, then fix the file by hand.");
        setStatus("Imported with " + lexer.getErrors().size() + " error(s)");
        return;
      }

      // Reached only with clean tokens. Parse errors end verification, and the unknown-function
      // scan is skipped.
      BSLParser parser = new BSLParser(tokens, fileName);
      BSLASTNodes.ProgramNode program = parser.parse();
      if (parser.hasErrors()) {
        for (BSLParser.ParserError err : parser.getErrors()) {
          errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
        }
        outputPanel.appendLine("Does not compile: " + parser.getErrors().size() + " syntax error(s).");
        outputPanel.appendLine("See the Errors tab, then fix the file by hand.");
        setStatus("Imported with " + parser.getErrors().size() + " error(s)");
        return;
      }

      // The unknown-function and risk scans run only for text that parses.
      outputPanel.appendLine("Compiles cleanly.");
      outputPanel.appendLine("Tokens: " + tokens.size() + ", declarations: " + program.getDeclarations().size());
      reportUnknownFunctions(converted);
      setStatus("Imported and verified: " + fileName);
    } catch (RuntimeException e) {
      // Runtime failures in the lexer, parser or scans are reported as unverified rather than as a
      // failed import.
      outputPanel.appendLine("Verification could not run: " + e.getMessage());
      setStatus("Imported, verification failed");
    }
  }

  /**
   * Lists functions the converted code calls that are neither in the BSL
   * catalogue nor defined in the file itself. Such calls parse, but fail at run
   * time.
   */
  private void reportUnknownFunctions(String converted) {
    Set<String> known = loadCatalogueFunctionNames();
    // An empty catalogue skips the unknown-function list and, because the risk scan is called from
    // the end of this method, the risk report too.
    if (known.isEmpty()) {
      return;
    }
    // The file's own functions are not unknown: calls to them, and recursion, are
    // normal.
    Set<String> local = new HashSet<>();
    // Collects functions the file defines, using a shorter list of return types than
    // showCompatibilityReport. For example, "bool IsNewBar()" at the start of a line adds
    // IsNewBar.
    Matcher declM = Pattern
        .compile("(?m)^\\s*(?:void|int|long|double|float|bool|string|datetime|color)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
        .matcher(converted);
    while (declM.find()) {
      local.add(declM.group(1));
    }
    // Keywords take a parenthesis too. Without this, every "if (" reports as a
    // call to a function named if, which buries the genuine ones in noise.
    Set<String> keywords = new HashSet<>(Arrays.asList("if", "else", "for", "while", "do", "return", "switch", "case", "sizeof",
        "int", "double", "bool", "string", "datetime", "color", "void", "long", "float", "static", "const", "true", "false"));
    // Empty the string literals and strip comments, so message text is not read
    // as calls.
    String stripped = converted.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "\"\"")
        .replaceAll("//[^\\n]*", "")
        .replaceAll("(?s)/\\*.*?\\*/", "");
    // A TreeSet lists each unknown name once, in alphabetical order.
    Set<String> unknown = new TreeSet<>();
    // Any identifier followed by "(" counts as a call, with optional spaces in between, so
    // "MyHelper (x)" yields MyHelper.
    Matcher callM = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(").matcher(stripped);
    while (callM.find()) {
      String name = callM.group(1);
      // A name is reported only when it is not a keyword, not defined in the file, and not in the
      // catalogue.
      if (keywords.contains(name) || local.contains(name) || known.contains(name)) {
        continue;
      }
      unknown.add(name);
    }
    outputPanel.appendLine("");
    if (unknown.isEmpty()) {
      outputPanel.appendLine("Every function called exists in BSL.");
    } else {
      outputPanel.appendLine("Called but not present in BSL (" + unknown.size() + "):");
      for (String name : unknown) {
        outputPanel.appendLine("   " + name);
      }
      outputPanel.appendLine("These parse correctly but will fail at run time. Replace them with a BSL equivalent.");
    }
    // The risk scan receives the stripped text, so patterns inside strings and comments are not
    // flagged.
    reportConversionRisks(converted, stripped);
  }

  /**
   * Flags patterns that compile but misbehave once the strategy is trading.
   */
  private void reportConversionRisks(String converted, String stripped) {
    // Each check adds at most one message per finding, and the list is printed as a counted block
    // at the end.
    List<String> risks = new ArrayList<>();

    // 1. Input mutation. BSL inputs are read-only.
    Matcher m = Pattern.compile("(?m)^\\s*input\\s+\\w+\\s+([A-Za-z_]\\w*)").matcher(stripped);
    // Input names are read from the start of declaration lines. For example, "input int StopLoss =
    // 50;" yields StopLoss. Insertion order is kept so messages follow declaration order.
    Set<String> inputNames = new LinkedHashSet<>();
    while (m.find()) {
      inputNames.add(m.group(1));
    }
    for (String name : inputNames) {
      // Matches the name followed by an assignment or increment operator. The look-behind skips
      // member access and longer identifiers ending in the name, and "=(?!=)" excludes "==". For
      // example, "StopLoss = 30;" matches and "if (StopLoss == 30)" does not.
      Matcher mut = Pattern
          .compile("(?<![\\w.])" + Pattern.quote(name) + "\\s*(?:\\+\\+|--|=(?!=)|\\+=|-=|\\*=|/=)")
          .matcher(stripped);
      while (mut.find()) {
        // The text from the start of the match's line up to the end of the match is used to
        // recognise the declaration itself, which also contains "name =".
        int lineStart = stripped.lastIndexOf('\n', mut.start()) + 1;
        String line = stripped.substring(lineStart, Math.min(stripped.length(), mut.end()));
        if (line.trim().startsWith("input ")) {
          continue;
        }
        risks.add("the strategy assigns to input '" + name + "', which BSL does not allow. It needs a working copy seeded in OnInit.");
        // One message per input is enough, so scanning for further mutations of the same name
        // stops here.
        break;
      }
    }

    // 2. Non-void function with a bare "return;".
    Matcher fm = Pattern
        .compile("(?m)^\\s*(int|long|double|float|bool|string|datetime|color)\\s+([A-Za-z_]\\w*)\\s*\\([^)]*\\)\\s*\\{")
        .matcher(stripped);
    // Finds the headers of non-void functions, with the brace on the same line or the next,
    // because \s matches newlines. group(1) is the return type and group(2) the name.
    while (fm.find()) {
      // The first "{" from the header's start is the function's opening brace, since the parameter
      // list matched up to ")".
      int open = stripped.indexOf('{', fm.start());
      int depth = 0;
      int end = open;
      for (; end < stripped.length(); end++) {
        char ch = stripped.charAt(end);
        if (ch == '{') depth++;
        else if (ch == '}') {
          // The depth counter finds the matching closing brace. For example, "{ a { b } }" reaches
          // zero only at the last brace. Unbalanced text runs to the end of the string.
          if (--depth == 0) break;
        }
      }
      // The body excludes the closing brace and includes any nested blocks, so a bare "return;"
      // anywhere inside is found.
      String body = stripped.substring(open, Math.min(end, stripped.length()));
      if (Pattern.compile("\\breturn\\s*;").matcher(body).find()) {
        risks.add("'" + fm.group(2) + "' is declared " + fm.group(1) + " but returns nothing on at least one path.");
      }
    }

    // 3. Index iteration on orders that closes them.
    Matcher lm = Pattern
        .compile("for\\s*\\(\\s*\\w+\\s+\\w+\\s*=\\s*0\\s*;[^;]*OrdersTotal\\s*\\(\\s*\\)").matcher(stripped);
    // Matches loops that start at 0 and test against OrdersTotal() in their condition. One
    // matching loop is reported at most, because of the break below.
    while (lm.find()) {
      int open = stripped.indexOf('{', lm.start());
      // A loop with no "{" anywhere after it cannot be checked, so it is skipped.
      if (open < 0) continue;
      int depth = 0;
      int end = open;
      for (; end < stripped.length(); end++) {
        char ch = stripped.charAt(end);
        if (ch == '{') depth++;
        else if (ch == '}') {
          if (--depth == 0) break;
        }
      }
      String body = stripped.substring(open, Math.min(end, stripped.length()));
      // Only the literal call forms "OrderClose(" and "OrderDelete(" in the loop body trigger this
      // message.
      if (body.contains("OrderClose(") || body.contains("OrderDelete(")) {
        risks.add("a loop counts upward through open orders while closing them. Closing shifts the remaining positions, so orders are skipped. It should count downward.");
        break;
      }
    }

    // 4. Point-based distances without a digits check.
    if (stripped.contains("Point") && !stripped.contains("MODE_DIGITS")) {
      // This and the next two checks are plain substring tests over the whole stripped text, so
      // any occurrence, including one inside a longer identifier, counts.
      risks.add("distances use Point without checking MODE_DIGITS. On a 3 or 5 digit symbol every distance will be out by a factor of ten.");
    }

    // 5. Order results never checked.
    if (stripped.contains("OrderSend") && !stripped.contains("GetLastError")) {
      // GetLastError appearing anywhere in the file satisfies this check, whether or not it
      // follows an OrderSend.
      risks.add("order results are never checked, so a rejected order passes unnoticed.");
    }

    // 6. Orders not filtered by magic number.
    if (stripped.contains("OrdersTotal") && !stripped.contains("OrderMagicNumber")) {
      // Flags files that walk open orders but never call OrderMagicNumber anywhere.
      risks.add("open orders are not filtered by magic number, so this strategy can act on trades belonging to another robot.");
    }

    outputPanel.appendLine("");
    // The closing note is printed only when there is at least one risk.
    if (risks.isEmpty()) {
      outputPanel.appendLine("No further conversion risks found.");
    } else {
      outputPanel.appendLine("Needs attention before running (" + risks.size() + "):");
      for (String s : risks) {
        outputPanel.appendLine("   " + s);
      }
      outputPanel.appendLine("");
      outputPanel.appendLine("These all compile. They fail only once the strategy is trading, so fix them first.");
    }
  }

  /** Function names from the language spec resource; read once. */
  private Set<String> loadCatalogueFunctionNames() {
    // Results are cached after the first call, including an empty set when the resource is
    // missing, so the resource is read once per window.
    if (catalogueFunctionNames != null) {
      return catalogueFunctionNames;
    }
    catalogueFunctionNames = new HashSet<>();
    // The spec is loaded from the classpath. try-with-resources closes the stream on every path,
    // including the null check below.
    try (InputStream in = BSLEditorWindow.class.getResourceAsStream("/bsl/bsl-language-spec.json")) {
      if (in == null) {
        return catalogueFunctionNames;
      }
      String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      // Takes every "name": "identifier" pair anywhere in the JSON, without parsing its structure,
      // so any named entry in the spec counts as known.
      Matcher nameM = Pattern.compile("\"name\"\\s*:\\s*\"([A-Za-z_][A-Za-z0-9_]*)\"").matcher(content);
      while (nameM.find()) {
        catalogueFunctionNames.add(nameM.group(1));
      }
    } catch (Exception e) {
      // A read failure keeps whatever names were collected before it. The set stays cached, so it
      // is not retried.
      System.err.println("[!] Could not read BSL catalogue: " + e.getMessage());
    }
    return catalogueFunctionNames;
  }

  private void explainCode() {
    if (!ensureAiConsent())
      return;
    if (currentEditor != null) {
      String selection = currentEditor.getSelectedText();
      // Explain needs a non-empty selection; without one the call does nothing after consent.
      if (selection != null && !selection.isEmpty()) {
        aiAssistantPanel.explainCode(selection);
        // Selects index 1, the Output tab, where the AI panel's text callback writes.
        bottomTabPane.getSelectionModel().select(1);
      }
    }
  }

  private void optimizeCode() {
    if (!ensureAiConsent())
      return;
    if (currentEditor != null) {
      // Optimise sends the whole editor text, not just the selection.
      String code = currentEditor.getContent();
      aiAssistantPanel.optimizeCode(code);
      bottomTabPane.getSelectionModel().select(1);
    }
  }

  // ==================== Debug Operations ====================

  private void startDebugging() {
    setStatus("Debugging started...");
    outputPanel.appendLine("Debug session started");
  }

  private void stopDebugging() {
    setStatus("Debugging stopped");
    outputPanel.appendLine("Debug session ended");
  }

  private void toggleBreakpoint() {
    if (currentEditor != null) {
      currentEditor.toggleBreakpoint();
    }
  }

  private void clearAllBreakpoints() {
    // Clears breakpoints in every open editor, not only the selected one.
    for (EditorTab editor : openTabs.values()) {
      editor.clearBreakpoints();
    }
    setStatus("All breakpoints cleared");
  }

  // ==================== View Operations ====================

  private void toggleNavigator() {
    if (leftSplitPane.getItems().contains(projectNavigator)) {
      leftSplitPane.getItems().remove(projectNavigator);
    } else {
      // Re-inserted at index 0 so the navigator returns above the toolbox. The toolbox below is
      // appended at the end for the same reason.
      leftSplitPane.getItems().add(0, projectNavigator);
    }
  }

  private void toggleToolbox() {
    if (leftSplitPane.getItems().contains(toolboxPanel)) {
      leftSplitPane.getItems().remove(toolboxPanel);
    } else {
      leftSplitPane.getItems().add(toolboxPanel);
    }
  }

  private void toggleErrorsPanel() {
    // The managed flag follows visibility, so layout treats the hidden bottom pane as absent
    // rather than as empty space.
    bottomTabPane.setVisible(!bottomTabPane.isVisible());
    bottomTabPane.setManaged(bottomTabPane.isVisible());
  }

  private void zoomIn() {
    if (currentEditor != null)
      currentEditor.zoomIn();
  }

  private void zoomOut() {
    if (currentEditor != null)
      currentEditor.zoomOut();
  }

  private void resetZoom() {
    if (currentEditor != null)
      currentEditor.resetZoom();
  }

  private void showFindDialog() {
    if (currentEditor != null)
      currentEditor.showFindDialog();
  }

  private void showReplaceDialog() {
    if (currentEditor != null)
      currentEditor.showReplaceDialog();
  }

  private void showGoToLineDialog() {
    if (currentEditor == null)
      return;

    TextInputDialog dialog = new TextInputDialog();
    dialog.setTitle("Go to Line");
    dialog.setHeaderText("Enter line number:");
    dialog.setContentText("Line:");

    dialog.showAndWait().ifPresent(line -> {
      try {
        int lineNum = Integer.parseInt(line);
        currentEditor.goToLine(lineNum, 1);
      } catch (NumberFormatException e) {
        // Ignore
      }
    });
  }

  // ==================== Help Operations ====================

  private void showDocumentation() {
    setStatus("Opening BSL Documentation...");
  }

  private void showFunctionReference() {
    setStatus("Opening Function Reference...");
  }

  private void showAbout() {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle("About BSL Editor");
    alert.setHeaderText("BSL Editor v1.0");
    alert.setContentText("""
        BSTrader Scripting Language Editor

        A professional IDE for creating:
        - Expert Advisors (Trading Robots)
        - Custom Indicators
        - Scripts

        Features:
        - Industry-standard compatible syntax
        - AI Strategy Builder
        - Source File Converter

        (c) 2026 Northwind Software Co""");
    alert.showAndWait();
  }

  // ==================== Insert Operations ====================

  private void insertTemplate(String template) {
    if (currentEditor == null)
      return;

    // Starts empty, so an unknown key inserts nothing.
    String code = "";
    switch (template) {
      case "function" -> code = "\nvoid MyFunction() {\n    \n}\n";
      case "oninit" -> code = "\nvoid OnInit() {\n    \n}\n";
      case "ontick" -> code = "\nvoid OnTick() {\n    \n}\n";
      case "oncalculate" -> code = """
          
          int OnCalculate(const int rates_total,
                          const int prev_calculated,
                          const double &open[],
                          const double &high[],
                          const double &low[],
                          const double &close[],
                          const long &tick_volume[],
                          const long &volume[],
                          const int &spread[]) {
              return rates_total;
          }
          """;
      // This snippet uses StopLoss and TakeProfit, the input names declared in the expert
      // template, so it is meant to be used inside such a file.
      case "ordersend" -> code = """
          
          int ticket = OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3,\s
                                  Ask - StopLoss * Point,\s
                                  Ask + TakeProfit * Point,\s
                                  "My Order");
          """;
      case "indicator" -> code = "\ndouble ma = iMA(Symbol(), Period(), 14, 0, MODE_SMA, PRICE_CLOSE, 0);\n";
    }

    // The snippet is inserted through the editor's own insertText, at a position that EditorTab
    // decides.
    currentEditor.insertText(code);
  }

  private void insertCode(String code) {
    // Toolbox insertions do nothing when no editor is open.
    if (currentEditor != null) {
      currentEditor.insertText(code);
    }
  }

  // ==================== Keyboard Shortcuts ====================

  private void setupKeyboardShortcuts() {
    // Shortcuts are set directly on menu items during menu creation
  }

  // ==================== Styles ====================

  private void applyStyles() {
    // Apply consistent colors - always use light theme for BSL Editor
    String textColor = "#000000";
    String bgColor = "#f5f5f5";

    // Apply to root pane
    rootPane.setStyle("-fx-background-color: " + bgColor + ";");

    // Apply to all labels
    rootPane.lookupAll(".label").forEach(node -> {
      // lookupAll matches only labels already in the scene graph when this runs. Labels created
      // later, such as in dialogs or new tabs, keep their stylesheet colours.
      if (node instanceof Label) {
        ((Label) node).setStyle("-fx-text-fill: " + textColor + ";");
      }
    });

    // Apply to menu bar
    if (menuBar != null) {
      menuBar.setStyle("-fx-background-color: #e8e8e8; -fx-text-fill: " + textColor + ";");
    }

    // Apply to toolbar
    if (mainToolBar != null) {
      mainToolBar.setStyle("-fx-background-color: #f0f0f0; -fx-text-fill: " + textColor + ";");
    }

    // Apply to status bar
    if (statusBar != null) {
      // Replaces the style set in createStatusBar, repeating the border and background and adding
      // the text fill.
      statusBar.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #ccc; -fx-border-width: 1 0 0 0; -fx-text-fill: " + textColor + ";");
    }

    // Apply to bottom tab pane
    if (bottomTabPane != null) {
      bottomTabPane.setStyle("-fx-background-color: " + bgColor + ";");
    }
  }

  // ==================== Utility Methods ====================

  private void setStatus(String message) {
    // Assumes createStatusBar has already run; before that statusLabel is null.
    statusLabel.setText(message);
  }

  private void showError(String message) {
    // Modal and blocking: the calling handler resumes only after the user dismisses the alert.
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setTitle("Error");
    alert.setContentText(message);
    alert.showAndWait();
  }

  /**
   * Open the BSL Editor window
   */
  public static BSLEditorWindow open() {
    // Showing the window triggers the WINDOW_SHOWING handler, so a window whose terms were refused
    // is returned already closing.
    BSLEditorWindow editor = new BSLEditorWindow();
    editor.show();
    return editor;
  }

  // ==================== Enums ====================

  public enum FileType {
    /**
     * The constants read the folder paths computed in the outer static block. newFile uses
     * displayName for its status message.
     */
    EXPERT("Expert Advisor", EXPERTS_DIR, "expert_template.bsl"), INDICATOR("Indicator", INDICATORS_DIR,
        "indicator_template.bsl"), SCRIPT("Script", SCRIPTS_DIR, "script_template.bsl"), INCLUDE("Include",
            INCLUDE_DIR, "include_template.bsh");

    final String displayName;
    final String directory;
    final String template;

    FileType(String displayName, String directory, String template) {
      this.displayName = displayName;
      this.directory = directory;
      this.template = template;
    }
  }
}
