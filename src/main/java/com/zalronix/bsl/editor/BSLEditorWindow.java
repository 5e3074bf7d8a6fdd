/*
 * A JavaFX window that edits BSL source files in tabs, with a file navigator, a toolbox, Errors
 * and Output panels, a strategy-builder pop-up and an importer that converts other script
 * dialects. Each Tab is paired with its EditorTab in openTabs, and currentEditor follows the tab
 * selection, so menu and toolbar actions always work on the selected editor. Compile, syntax check
 * and import verification run Lexer then Parser, sending diagnostics to the Errors panel and
 * summaries to Output. The editor consent is asked in the constructor before the UI is built.
 * Conversion and AI actions each pass their own session-cached consent first.
 */
package com.zalronix.bsl.editor;

import com.zalronix.bsl.ast.DialectDetector;
import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.ast.SyntaxTree;
import com.zalronix.bsl.editor.components.AIAssistantPanel;
import com.zalronix.bsl.editor.components.EditorTab;
import com.zalronix.bsl.editor.components.ErrorsPanel;
import com.zalronix.bsl.editor.components.OutputPanel;
import com.zalronix.bsl.editor.components.ProjectNavigator;
import com.zalronix.bsl.editor.components.ToolboxPanel;
import com.zalronix.bsl.runtime.BSLEngine;
import com.zalronix.i18n.TranslationManager;
import com.zalronix.ui.UiHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * BSL Editor - IDE for the BSL Scripting Language
 * 
 * Features:
 * - Project navigator
 * - Toolbox with functions and indicators
 * - Errors and output panels
 * - AI Strategy Builder
 * - Source file converter
 * 
 */
public class BSLEditorWindow extends Stage {
    
    // Window title
    private static final String WINDOW_TITLE = "BSL Editor";
    
    // Default window size
    private static final double DEFAULT_WIDTH = 1200;
    private static final double DEFAULT_HEIGHT = 800;

    // First-use acknowledgement of responsibility for files imported
    // through the source file converter.
    private static final String LEGACY_IMPORT_ACK_FILE = ".legacy_import_ack";
    
    // Base directories for BSL files. BSL_ROOT is DataFolders' trading folder, the one the
    // navigator and the strategy tester list.
    private static String BSL_ROOT;
    static {
        // Initialise DataFolders. Failures here are non-fatal.
        try {
            // Static initialisers run in source order, so this block must stay above the folder
            // constants below, which concatenate BSL_ROOT when the class is initialised. Any
            // Throwable is swallowed, including errors raised while loading the platform class, so
            // class initialisation does not fail here.
            BSL_ROOT = com.zalronix.platform.DataFolders.getInstance().getTradingFolder().toString();
        } catch (Throwable ignored) {}
    }
    /**
     * Each folder is a fixed child of BSL_ROOT. FileType, the file dialogs, targetDirFor and
     * initializeDirectories all read these constants, so changing one moves where new, saved and
     * converted files go.
     */
    private static final String EXPERTS_DIR    = BSL_ROOT + File.separator + "Robots";
    private static final String INDICATORS_DIR = BSL_ROOT + File.separator + "Indicators";
    private static final String SCRIPTS_DIR    = BSL_ROOT + File.separator + "Scripts";
    private static final String INCLUDE_DIR    = BSL_ROOT + File.separator + "Include";
    /**
     * Libraries is created on start-up like the others but is not tied to any FileType.
     */
    private static final String LIBRARIES_DIR  = BSL_ROOT + File.separator + "Libraries";
    
    // ── Foundation ──
    private BorderPane rootPane;
    
    // ── Menu Bar ──
    private MenuBar menuBar;
    
    // ── Toolbar ──
    private ToolBar mainToolBar;
    
    // Header label mirrors the active file name inside the page header.
    private Label headerTitleLabel;

    // ── Empty-state placeholder shown when no tab is open ──
    private VBox emptyState;
    
    // ── Main Content Area ──
    private SplitPane mainSplitPane;
    
    // ── Left Panel: Project Navigator + Toolbox ──
    private SplitPane leftSplitPane;
    /**
     * editorTabPane holds one Tab per open buffer, and its selection listener keeps currentEditor
     * in step with the visible tab.
     */
    private TabPane editorTabPane;
    /**
     * Both left-hand panels call back into this window: the navigator opens files through
     * openFile, and the toolbox inserts snippets through insertCode into the current editor.
     */
    private ProjectNavigator projectNavigator;
    private ToolboxPanel toolboxPanel;
    
    // ── Bottom Panel: Errors + Output ──
    private TabPane bottomTabPane;
    /**
     * errorsPanel reports clicked entries back through goToError, which looks up the tab by file
     * name.
     */
    private ErrorsPanel errorsPanel;
    private OutputPanel outputPanel;
    /**
     * aiAssistantPanel is created with the main content but is only placed in a scene when the
     * strategy builder window is first opened.
     */
    private AIAssistantPanel aiAssistantPanel;
    
    // ── Strategy Builder (pop-up window) ──
    private Stage strategyBuilderStage;
    
    // ── Status Bar ──
    private HBox statusBar;
    /**
     * statusLabel is written only through setStatus. It is null until createStatusBar runs, so
     * nothing may call setStatus before initializeUI has finished.
     */
    private Label statusLabel;
    private Label positionLabel;
    /**
     * encodingLabel always reads UTF-8, matching the charset that openFile and saveFile use.
     */
    private Label encodingLabel;
    
    // ── File tabs ──
    private Map<Tab, EditorTab> openTabs = new HashMap<>();
    /**
     * currentEditor is the EditorTab of the selected tab, or null when no tab is selected, and
     * every edit, build and AI action checks it first. openTabs above is the only link from a Tab
     * to its editor: createEditorTab adds the entry and the close paths remove it.
     */
    private EditorTab currentEditor;

    // ── Source file import ──
    // Set once the user confirms that they own the files they import.
    // Can also be persisted to a marker file so the confirmation is not asked again.
    private boolean legacyImportRightsAcknowledged = false;

    // ── Local consent gates ──
    // Each feature asks for its own consent when it is first used.
    // An acceptance is remembered for the rest of the session.
    private boolean bslEditorConsentGranted = false;
    /**
     * These flags only ever move from false to true. A refusal leaves a flag false, so that gate
     * is asked again on the next use.
     */
    private boolean conversionConsentGranted = false;
    private boolean aiConsentGranted = false;

    // Set when the "BSL Editor" consent was declined or could not be
    // presented. The window then closes as soon as it is shown.
    private final boolean editorConsentRefused;

    // Names of builtin functions that appear in the BSL catalogue.
    // Loaded lazily from /bsl/bsl-language-spec.json on first use.
    private Set<String> catalogueFunctionNames = null;
    
    /**
     * File type enum
     */
    public enum FileType {
        /**
         * Each constant carries a display name, a folder and a template name. getTemplate picks
         * the template text by switching on the constant, and newFile uses the .bsh extension only
         * for INCLUDE.
         */
        EXPERT("Robot", EXPERTS_DIR, "expert_template.bsl"),
        INDICATOR("Indicator", INDICATORS_DIR, "indicator_template.bsl"),
        SCRIPT("Script", SCRIPTS_DIR, "script_template.bsl"),
        INCLUDE("Include", INCLUDE_DIR, "include_template.bsh");
        
        /**
         * displayName feeds the status message newFile shows, for example "New Indicator created".
         */
        final String displayName;
        final String directory;
        final String template;
        
        FileType(String displayName, String directory, String template) {
            this.displayName = displayName;
            this.directory = directory;
            this.template = template;
        }
    }

    /**
     * Create a new BSL Editor Window.
     *
     * <p>Consent is two-tier:</p>
     *
     * <ol>
     *   <li>The "BSL Editor" consent, asked when the window is created.
     *       Without accepting it the editor never opens.</li>
     *   <li>Per feature, where it is used - converting a file and asking
     *       the AI each carry their own agreement, raised on the action
     *       that needs it.</li>
     * </ol>
     *
     * <p>Refusing tier 1 closes the window outright - the editor is never
     * shown. If a tier 2 consent is declined, that one feature is simply
     * not started.</p>
     */
    public BSLEditorWindow() {
        // Tier 1 - the "BSL Editor" consent. Opening BSL Editor without
        // accepting it closes the window before it shows.
        editorConsentRefused = !ensureBslEditorConsent();

        // The folders are created and the UI is built even when the consent was refused, so the
        // window object is complete. The WINDOW_SHOWING handler below then closes it.
        initializeDirectories();
        initializeUI();
        // setupKeyboardShortcuts has no body. Accelerators are attached to each menu item in
        // createMenuItem.
        setupKeyboardShortcuts();

        // Window properties
        setTitle(WINDOW_TITLE);
        setWidth(DEFAULT_WIDTH);
        setHeight(DEFAULT_HEIGHT);
        centerOnScreen();
        
        // Handle close request - check for unsaved changes
        setOnCloseRequest(ev -> {
            // confirmCloseAll prompts for each modified buffer. Consuming the event keeps the
            // window open when any prompt is cancelled. The Exit menu item fires this same close
            // request, so it gets the same check.
            if (!confirmCloseAll()) {
                ev.consume();
            }
        });

        // If the BSL Editor consent was not accepted, the window closes
        // straight away and the editor is never shown at all.
        addEventHandler(WindowEvent.WINDOW_SHOWING, ev -> {
            // The close is posted to the FX queue so that it runs after the current show has
            // finished. Opacity 0 keeps the window invisible until then.
            if (editorConsentRefused) {
                setOpacity(0);
                Platform.runLater(this::close);
            }
        });
    }
    
    /**
     * Create necessary directories
     */
    private void initializeDirectories() {
        // createDirectories does nothing for folders that already exist, and it builds missing
        // parents. A failure is only logged, so the editor still opens. A later save into a
        // missing folder then shows its own error dialog.
        try {
            java.nio.file.Files.createDirectories(java.nio.file.Paths.get(EXPERTS_DIR));
            java.nio.file.Files.createDirectories(java.nio.file.Paths.get(INDICATORS_DIR));
            java.nio.file.Files.createDirectories(java.nio.file.Paths.get(SCRIPTS_DIR));
            java.nio.file.Files.createDirectories(java.nio.file.Paths.get(INCLUDE_DIR));
            java.nio.file.Files.createDirectories(java.nio.file.Paths.get(LIBRARIES_DIR));
        } catch (IOException e) {
            System.err.println("Failed to create BSL directories: " + e.getMessage());
        }
    }
    
    /**
     * Initialize UI components
     */
    private void initializeUI() {
        // The menu bar and toolbar only capture method references here. createMainContent then
        // builds the panels those actions use, and createStatusBar creates statusLabel, which
        // setStatus needs before any action runs.
        rootPane = new BorderPane();
        
        // Create menu bar
        menuBar = createMenuBar();
        
        // Create toolbar
        mainToolBar = createToolBar();

        // Page header for the window
        HBox header = UiHelper.createHeader("BSL Editor", WINDOW_TITLE, "{ }");
        // The header's title label is found by its style class. If the header has no node with
        // that class, the lookup gives null, and updateHeaderTitle then does nothing.
        headerTitleLabel = (Label) header.lookup(".bs-title");

        // Top region: header band + menu bar + toolbar
        VBox top = new VBox(header, menuBar, mainToolBar);
        rootPane.setTop(top);
        
        // Create main content area
        createMainContent();
        
        // Create status bar
        statusBar = createStatusBar();
        rootPane.setBottom(statusBar);
        
        // Set scene
        Scene scene = new Scene(rootPane);
        UiHelper.applyTheme(scene);
        setScene(scene);
    }
    
    /**
     * Create main content area with split panes
     */
    private void createMainContent() {
        // Left side: Navigator and Toolbox
        projectNavigator = new ProjectNavigator(BSL_ROOT, this::openFile);
        // The toolbox's callback is insertCode, so picking a toolbox item does nothing until a
        // file tab is selected.
        toolboxPanel = new ToolboxPanel(this::insertCode);
        
        leftSplitPane = new SplitPane();
        leftSplitPane.setOrientation(Orientation.VERTICAL);
        leftSplitPane.getItems().addAll(projectNavigator, toolboxPanel);
        // 0.6 gives the navigator 60% of the left column's height and the toolbox the rest.
        leftSplitPane.setDividerPositions(0.6);
        leftSplitPane.setMinWidth(200);
        leftSplitPane.setPrefWidth(250);
        
        // Center: Editor tabs
        editorTabPane = new TabPane();
        editorTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);
        // Switching tabs changes currentEditor and refreshes the caret position shown in the
        // status bar. A null selection, as when the last tab closes, clears currentEditor. The
        // header title is refreshed in every case.
        editorTabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab != null && openTabs.containsKey(newTab)) {
                currentEditor = openTabs.get(newTab);
                updateStatusBar();
            } else if (newTab == null) {
                currentEditor = null;
            }
            updateHeaderTitle();
        });

        // Empty-state placeholder shown when no files are open.
        // Stack the editor tabs and the placeholder; toggle visibility based on tab count.
        emptyState = createEmptyState();
        // The placeholder and the tab pane are bound to opposite tests of the same tab list, so
        // exactly one of them is visible. Binding managed to visible also removes the hidden
        // placeholder from the StackPane's layout.
        emptyState.visibleProperty().bind(Bindings.isEmpty(editorTabPane.getTabs()));
        emptyState.managedProperty().bind(emptyState.visibleProperty());
        editorTabPane.visibleProperty().bind(Bindings.isNotEmpty(editorTabPane.getTabs()));

        // The placeholder is added last, so in the StackPane it lies on top of the tab pane.
        StackPane editorStack = new StackPane(editorTabPane, emptyState);
        
        // Bottom: Errors and Output
        errorsPanel = new ErrorsPanel(this::goToError);
        outputPanel = new OutputPanel();
        // The third callback reads bottomTabPane when it runs, not when it is created. The field
        // is only assigned a few lines below, so the callback must not be invoked during
        // construction. Index 1 is the Output tab.
        aiAssistantPanel = new AIAssistantPanel(this::insertGeneratedCode,
            message -> outputPanel.appendLine(message),
            // Clear the output and bring the output tab forward.
            () -> { outputPanel.clear(); bottomTabPane.getSelectionModel().select(1); });
        
        Tab errorsTab = new Tab("Errors", errorsPanel);
        errorsTab.setClosable(false);
        
        Tab outputTab = new Tab("Output", outputPanel);
        outputTab.setClosable(false);
        
        // Tab order is relied on throughout the class: index 0 is Errors and index 1 is Output,
        // and every select(0) or select(1) refers to these positions.
        bottomTabPane = new TabPane(errorsTab, outputTab);
        bottomTabPane.setMinHeight(150);
        bottomTabPane.setPrefHeight(200);
        
        // Vertical split: Editors on top, Bottom panels
        SplitPane editorSplitPane = new SplitPane();
        editorSplitPane.setOrientation(Orientation.VERTICAL);
        editorSplitPane.getItems().addAll(editorStack, bottomTabPane);
        // The editor area takes 75% of the column height and the Errors/Output tabs the remaining
        // 25%.
        editorSplitPane.setDividerPositions(0.75);
        
        // Horizontal split: Left panel and Editor+Bottom
        mainSplitPane = new SplitPane();
        mainSplitPane.setOrientation(Orientation.HORIZONTAL);
        mainSplitPane.getItems().addAll(leftSplitPane, editorSplitPane);
        // 0.2 leaves a fifth of the window width to the navigator and toolbox column.
        mainSplitPane.setDividerPositions(0.2);
        
        rootPane.setCenter(mainSplitPane);
    }

    /**
     * Build the placeholder shown when no files are open.
     */
    private VBox createEmptyState() {
        // The three buttons call newFile directly, giving the same untitled buffers as the File
        // menu. The box shows only while the tab list is empty, through the bindings in
        // createMainContent.
        Label title = UiHelper.createSectionTitle("No file open");

        Label hint = new Label("Open a file from the Navigator or create a new one");
        hint.setStyle("-fx-text-fill: #16202c; -fx-font-size: 14px;");
        hint.setWrapText(true);

        Button newRobot = UiHelper.createPrimaryButton("New Robot");
        newRobot.setOnAction(ev -> newFile(FileType.EXPERT));
        Button newIndicator = UiHelper.createGhostButton("New Indicator");
        newIndicator.setOnAction(ev -> newFile(FileType.INDICATOR));
        Button newScript = UiHelper.createGhostButton("New Script");
        newScript.setOnAction(ev -> newFile(FileType.SCRIPT));

        HBox buttons = new HBox(10, newRobot, newIndicator, newScript);
        buttons.setAlignment(Pos.CENTER);

        VBox box = new VBox(12, title, hint, buttons);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(24));
        box.setStyle("-fx-background-color: #ffffff;");
        return box;
    }

    /**
     * Update header title to current filename or default when no file is open.
     */
    private void updateHeaderTitle() {
        // Falls back to WINDOW_TITLE when no editor is selected, or when the editor's file name is
        // null or empty.
        if (headerTitleLabel == null) return;
        String name = currentEditor != null ? currentEditor.getFileName() : null;
        headerTitleLabel.setText(name != null && !name.isEmpty() ? name : WINDOW_TITLE);
    }
    
    /**
     * Create menu bar with all menus
     */
    private MenuBar createMenuBar() {
        // This local menuBar shadows the field of the same name. initializeUI assigns the returned
        // value to the field.
        MenuBar menuBar = new MenuBar();
        menuBar.setStyle("-fx-background-color: #FFFFFF; -fx-border-color: #E0E0E0; -fx-border-width: 0 0 1 0;");
        
        // File Menu
        Menu fileMenu = new Menu("File");
        // Shortcut text is passed as a plain string and converted by createMenuItem; null means
        // the item has no accelerator. Exit fires a close request instead of closing, so the
        // unsaved-changes check in the constructor's handler runs.
        fileMenu.getItems().addAll(
            createMenuItem("New Robot", "Ctrl+N", () -> newFile(FileType.EXPERT)),
            createMenuItem("New Indicator", null, () -> newFile(FileType.INDICATOR)),
            createMenuItem("New Script", null, () -> newFile(FileType.SCRIPT)),
            createMenuItem("New Include", null, () -> newFile(FileType.INCLUDE)),
            new SeparatorMenuItem(),
            createMenuItem("Open...", "Ctrl+O", this::openFileDialog),
            createMenuItem("Open Folder...", null, this::openFolderDialog),
            new SeparatorMenuItem(),
            createMenuItem("Save", "Ctrl+S", this::saveCurrentFile),
            createMenuItem("Save As...", "Ctrl+Shift+S", this::saveAsDialog),
            createMenuItem("Save All", null, this::saveAllFiles),
            new SeparatorMenuItem(),
            createMenuItem("Close", "Ctrl+W", this::closeCurrentTab),
            createMenuItem("Close All", null, this::closeAllTabs),
            new SeparatorMenuItem(),
            createMenuItem("Exit", "Alt+F4", () -> fireEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSE_REQUEST)))
        );
        
        // Edit Menu
        Menu editMenu = new Menu("Edit");
        editMenu.getItems().addAll(
            createMenuItem("Undo", "Ctrl+Z", this::undo),
            createMenuItem("Redo", "Ctrl+Y", this::redo),
            new SeparatorMenuItem(),
            createMenuItem("Cut", "Ctrl+X", this::cut),
            createMenuItem("Copy", "Ctrl+C", this::copy),
            createMenuItem("Paste", "Ctrl+V", this::paste),
            createMenuItem("Delete", "Delete", this::delete),
            new SeparatorMenuItem(),
            createMenuItem("Select All", "Ctrl+A", this::selectAll),
            new SeparatorMenuItem(),
            createMenuItem("Find...", "Ctrl+F", this::showFindDialog),
            createMenuItem("Replace...", "Ctrl+H", this::showReplaceDialog),
            createMenuItem("Go to Line...", "Ctrl+G", this::showGoToLineDialog)
        );
        
        // View Menu
        Menu viewMenu = new Menu("View");
        // The check items start selected because all three panels are shown at start-up. Each
        // toggle flips its panel from the panel's current state and does not read the check mark.
        viewMenu.getItems().addAll(
            createCheckMenuItem("Navigator", true, this::toggleNavigator),
            createCheckMenuItem("Toolbox", true, this::toggleToolbox),
            createCheckMenuItem("Errors Panel", true, this::toggleErrorsPanel),
            new SeparatorMenuItem(),
            createMenuItem("Zoom In", "Ctrl++", this::zoomIn),
            createMenuItem("Zoom Out", "Ctrl+-", this::zoomOut),
            createMenuItem("Reset Zoom", "Ctrl+0", this::resetZoom)
        );
        
        // Insert Menu
        Menu insertMenu = new Menu("Insert");
        // Each item passes a key that insertTemplate switches on, so the keys must match its case
        // labels exactly.
        insertMenu.getItems().addAll(
            createMenuItem("Function Template", null, () -> insertTemplate("function")),
            createMenuItem("OnInit Template", null, () -> insertTemplate("oninit")),
            createMenuItem("OnTick Template", null, () -> insertTemplate("ontick")),
            createMenuItem("OnCalculate Template", null, () -> insertTemplate("oncalculate")),
            new SeparatorMenuItem(),
            createMenuItem("Order Send", null, () -> insertTemplate("ordersend")),
            createMenuItem("Indicator Call", null, () -> insertTemplate("indicator"))
        );
        
        // Build Menu
        Menu buildMenu = new Menu("Build");
        // F5 compiles the selected file and Ctrl+F5 compiles every open tab. F7 only lexes and
        // parses, without merging includes.
        buildMenu.getItems().addAll(
            createMenuItem("Compile", "F5", this::compileCurrentFile),
            createMenuItem("Compile All", "Ctrl+F5", this::compileAllFiles),
            new SeparatorMenuItem(),
            createMenuItem("Check Syntax", "F7", this::checkSyntax),
            // Self-Test: runs the engine's built-in regression suite.
            // Results go to the Output tab.
            new SeparatorMenuItem(),
            createMenuItem("Run Engine Self Test", null, this::runEngineSelfTest),
            createMenuItem("Compatibility Report", null, this::showCompatibilityReport)
        );
        
        // Debug Menu
        Menu debugMenu = new Menu("Debug");
        debugMenu.getItems().addAll(
            createMenuItem("Start Debugging", "F9", this::startDebugging),
            createMenuItem("Stop Debugging", "Shift+F9", this::stopDebugging),
            new SeparatorMenuItem(),
            createMenuItem("Toggle Breakpoint", "F8", this::toggleBreakpoint),
            createMenuItem("Clear All Breakpoints", null, this::clearAllBreakpoints)
        );
        
        // AI Menu
        Menu aiMenu = new Menu("AI");
        // Generate, Explain and Optimize pass the AI consent and Convert passes the conversion
        // consent, each checked inside the action itself.
        aiMenu.getItems().addAll(
            createMenuItem("Generate Strategy...", "Ctrl+Shift+G", this::showStrategyBuilder),
            createMenuItem("Convert Source File...", null, this::importSourceFile),
            new SeparatorMenuItem(),
            createMenuItem("Explain Selected Code", null, this::explainCode),
            createMenuItem("Optimize Code", null, this::optimizeCode)
        );
        
        // Help Menu
        Menu helpMenu = new Menu("Help");
        helpMenu.getItems().addAll(
            createMenuItem("BSL Documentation", "F1", this::showDocumentation),
            createMenuItem("Function Reference", null, this::showFunctionReference),
            new SeparatorMenuItem(),
            createMenuItem("About BSL Editor", null, this::showAbout)
        );
        
        menuBar.getMenus().addAll(fileMenu, editMenu, viewMenu, insertMenu, 
                                  buildMenu, debugMenu, aiMenu, helpMenu);
        
        return menuBar;
    }
    
    /**
     * Create a menu item with accelerator
     */
    private MenuItem createMenuItem(String text, String accelerator, Runnable action) {
        MenuItem item = new MenuItem(text);
        if (accelerator != null) {
            // The zoom bindings are built from key codes; any other binding is
            // parsed, and one that cannot be parsed is logged and skipped.
            try {
                // The two zoom texts end in '+' and '-' instead of a key name, so they are built
                // as key-code combinations. Ctrl++ is bound to the '=' key, which carries '+' on a
                // US layout. SHORTCUT_DOWN is Ctrl on Windows and Linux and Command on macOS.
                if (accelerator.equals("Ctrl++")) {
                    item.setAccelerator(new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.EQUALS, javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
                } else if (accelerator.equals("Ctrl+-")) {
                    item.setAccelerator(new javafx.scene.input.KeyCodeCombination(
                        javafx.scene.input.KeyCode.MINUS, javafx.scene.input.KeyCombination.SHORTCUT_DOWN));
                } else {
                    // Use Shortcut+X which maps to Ctrl on Windows/Linux
                    item.setAccelerator(javafx.scene.input.KeyCombination.valueOf(
                        accelerator.replace("Ctrl+", "Shortcut+")));
                }
            } catch (Exception ex) {
                // A bad binding only loses the accelerator. The item is still created and its
                // action still works.
                System.err.println("[!] Cannot parse key binding: " + accelerator);
            }
        }
        // The ActionEvent is discarded. Actions are plain Runnables that read the window's state
        // themselves.
        item.setOnAction(e -> action.run());
        return item;
    }
    
    /**
     * Create a check menu item
     */
    private CheckMenuItem createCheckMenuItem(String text, boolean selected, Runnable action) {
        CheckMenuItem item = new CheckMenuItem(text);
        item.setSelected(selected);
        // The selected state is not passed to the action. The View toggles work from the panels'
        // own state.
        item.setOnAction(e -> action.run());
        return item;
    }
    
    /**
     * Create toolbar with common actions
     */
    private ToolBar createToolBar() {
        ToolBar toolBar = new ToolBar();
        toolBar.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef; -fx-border-width: 0 0 1 0; -fx-padding: 6 10 6 10; -fx-spacing: 6;");

        // File buttons
        Button newBtn = createToolButton("New Robot", "New", () -> newFile(FileType.EXPERT));
        Button openBtn = createToolButton("Open File", "Open", this::openFileDialog);
        Button saveBtn = createToolButton("Save File", "Save", this::saveCurrentFile);
        Button saveAllBtn = createToolButton("Save All Files", "Save All", this::saveAllFiles);
        Separator sep1 = new Separator();

        // Edit buttons
        Button undoBtn = createToolButton("Undo", "Undo", this::undo);
        Button redoBtn = createToolButton("Redo", "Redo", this::redo);
        Separator sep2 = new Separator();

        Button cutBtn = createToolButton("Cut", "Cut", this::cut);
        Button copyBtn = createToolButton("Copy", "Copy", this::copy);
        Button pasteBtn = createToolButton("Paste", "Paste", this::paste);
        Separator sep3 = new Separator();

        // Build buttons
        Button compileBtn = createToolButton("Compile Current File", "Compile", this::compileCurrentFile);
        // The compile button is restyled as the primary action. The ghost class added by
        // createToolButton is removed and the primary class is put first, leaving bs-btn-xs in
        // place.
        compileBtn.getStyleClass().remove("bs-btn-ghost");
        compileBtn.getStyleClass().add(0, "bs-btn-primary");
        Button checkBtn = createToolButton("Check Syntax", "Check", this::checkSyntax);
        Separator sep4 = new Separator();

        // AI (generation runs in a pop-up window)
        Button aiBuilderBtn = createToolButton("AI Strategy Builder", "AI Generate", this::showStrategyBuilder);
        Button importBtn = createToolButton("Convert a source file into BSL - the format is detected automatically", "Convert", this::importSourceFile);
        Separator sep5 = new Separator();

        // Find
        Button findBtn = createToolButton("Find in Code", "Find", this::showFindDialog);

        // Item order here is the on-screen order. The separators split the bar into file,
        // undo/redo, clipboard, build, AI and find groups.
        toolBar.getItems().addAll(newBtn, openBtn, saveBtn, saveAllBtn, sep1, undoBtn, redoBtn,
                                sep2, cutBtn, copyBtn, pasteBtn, sep3, compileBtn, checkBtn, sep4, aiBuilderBtn, importBtn, sep5, findBtn);

        return toolBar;
    }
    
    private Button createToolButton(String tooltip, String text, Runnable action) {
        Button btn = new Button(text);
        Tooltip tt = new Tooltip(tooltip);
        // A 300 ms delay shows the tooltip sooner than the JavaFX default of one second.
        tt.setShowDelay(javafx.util.Duration.millis(300));
        btn.setTooltip(tt);
        btn.setOnAction(e -> action.run());
        btn.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        // USE_PREF_SIZE stops the toolbar from shrinking a button below the width of its text.
        btn.setMinWidth(Region.USE_PREF_SIZE);
        return btn;
    }
    
    /**
     * Create status bar
     */
    private HBox createStatusBar() {
        HBox statusBox = new HBox(10);
        statusBox.setPadding(new Insets(3, 10, 3, 10));
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.setStyle("-fx-background-color: #fbfcfe; -fx-border-color: #e3e8ef; -fx-border-width: 1 0 0 0;");

        statusLabel = new Label("Ready");
        positionLabel = new Label("Line: 1, Col: 1");
        encodingLabel = new Label("UTF-8");

        Label[] labels = { statusLabel, positionLabel, encodingLabel };
        for (Label lbl : labels) lbl.setStyle("-fx-text-fill: #6b7a8d; -fx-font-size: 11px;");
        
        Region spacer = new Region();
        // The spacer takes all spare width. This pushes the position and encoding labels to the
        // right edge while the status text stays on the left.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        statusBox.getChildren().addAll(statusLabel, spacer, positionLabel, new Separator(Orientation.VERTICAL), encodingLabel);
        
        return statusBox;
    }
    
    /**
     * Update status bar with current editor info
     */
    private void updateStatusBar() {
        // Only the caret position is refreshed. When no editor is selected, the label keeps its
        // last value.
        if (currentEditor != null) {
            int line = currentEditor.getCurrentLine();
            int col = currentEditor.getCurrentColumn();
            positionLabel.setText(String.format("Line: %d, Col: %d", line, col));
        }
    }
    
    // ==================== File Operations ====================
    
    /**
     * Create a new file
     */
    private void newFile(FileType type) {
        String template = getTemplate(type);
        // The number starts from the count of open tabs plus one and skips names already open.
        // Example: with 2 tabs open the new buffer is "Untitled3.bsl". The buffer has no file
        // until Save As.
        String extension = type == FileType.INCLUDE ? ".bsh" : ".bsl";
        // The loop steps past any name still taken. For example, with two tabs named Untitled1.bsl
        // and Untitled3.bsl, the count starts at 3, 3 is taken, and the new buffer becomes
        // Untitled4.bsl.
        int untitledNumber = openTabs.size() + 1;
        while (isOpenTabName("Untitled" + untitledNumber + extension)) untitledNumber++;
        String baseName = "Untitled" + untitledNumber;
        String fileName = baseName + extension;
        
        // A null file marks the buffer as untitled. saveCurrentFile then routes it to Save As, and
        // saveAllFiles skips it.
        EditorTab editor = new EditorTab(fileName, template, null);
        Tab tab = createEditorTab(editor);
        editorTabPane.getTabs().add(tab);
        // Selecting the tab fires the selection listener, which makes this editor current.
        editorTabPane.getSelectionModel().select(tab);
        
        setStatus("New " + type.displayName + " created");
    }
    
    /** The tab showing this file, or null. */
    private Tab openTabFor(java.io.File file) {
        // File.equals compares abstract path names, not file identity. Untitled buffers have a
        // null file and never match.
        for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
            if (file.equals(entry.getValue().getFile())) return entry.getKey();
        }
        return null;
    }

    private boolean isOpenTabName(String name) {
        // Matches on each editor's name only, so any open buffer with that name counts as taken.
        for (EditorTab open : openTabs.values()) {
            if (name.equals(open.getFileName())) return true;
        }
        return false;
    }

    private String getTemplate(FileType type) {
        // All four constants have a case. The default branch only meets the compiler's need for a
        // return on every path.
        switch (type) {
            case EXPERT: return getExpertTemplate();
            case INDICATOR: return getIndicatorTemplate();
            case SCRIPT: return getScriptTemplate();
            case INCLUDE: return getIncludeTemplate();
            default: return "";
        }
    }
    
    private String getExpertTemplate() {
        // Text block: common leading indentation is stripped. The \s escape keeps the whitespace
        // on the otherwise blank line, which a text block would otherwise strip.
        return """
//+------------------------------------------------------------------+
//|                                              MyRobot.bsl         |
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
//| Robot initialization function                                    |
//+------------------------------------------------------------------+
void OnInit() {
    Print("Robot initialized");
}

//+------------------------------------------------------------------+
//| Robot deinitialization function                                  |
//+------------------------------------------------------------------+
void OnDeinit(const int reason) {
    Print("Robot stopped");
}

//+------------------------------------------------------------------+
//| Robot tick function                                              |
//+------------------------------------------------------------------+
void OnTick() {
    // Your trading logic here
   \s
}
""";
    }
    
    private String getIndicatorTemplate() {
        // The OnCalculate skeleton restarts at prev_calculated - 1, so the last bar is recomputed
        // on each call. For example, with rates_total 500 and prev_calculated 500, start is 499.
        // On the first call prev_calculated is 0 and every bar is covered.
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
        // The script skeleton starts in OnStart rather than OnInit. Its #property lines are only
        // template text and are not read by this class.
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
    
    private String getIncludeTemplate() {
        // The include template is the only one saved as .bsh. Its sample lot-size function turns a
        // risk percentage into money first: a balance of 10000 at 2 gives 10000 * 2 / 100 = 200.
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
    
    /**
     * Public entry point to open a file in a tab.
     */
    public void openFileFromPlatform(java.io.File file) {
        // Delegates to openFile, so a missing file is ignored without a message, and an already
        // open file just has its tab selected.
        openFile(file);
    }

    /**
     * Public entry point to create a new file. Maps the category label to
     * the editor's FileType enum; anything unrecognised becomes a Robot.
     */
    public void newFileFromPlatform(String kind) {
        // Matching is case-insensitive and by substring. "Indicators" gives INDICATOR and "My
        // Scripts" gives SCRIPT. null, "Include" or anything else gives EXPERT, so INCLUDE cannot
        // be created through this entry point.
        String k = kind == null ? "" : kind.toLowerCase();
        FileType ft = k.contains("indicator") ? FileType.INDICATOR
                    : k.contains("script")     ? FileType.SCRIPT
                    :                            FileType.EXPERT;
        newFile(ft);
    }

    /**
     * Open a file
     */
    private void openFile(java.io.File file) {
        // A null or missing file returns without any message.
        if (file == null || !file.exists()) return;
        
        // Check if already open
        Tab openTab = openTabFor(file);
        // Reopening selects the existing tab instead of reading the disk copy again, so unsaved
        // edits in that tab are kept.
        if (openTab != null) {
            editorTabPane.getSelectionModel().select(openTab);
            return;
        }
        
        try {
            // The whole file is read and decoded as UTF-8. Unlike importSourceFile, no encoding
            // detection is done here.
            String content = new String(java.nio.file.Files.readAllBytes(file.toPath()), 
                                        java.nio.charset.StandardCharsets.UTF_8);
            EditorTab editor = new EditorTab(file.getName(), content, file);
            Tab tab = createEditorTab(editor);
            editorTabPane.getTabs().add(tab);
            editorTabPane.getSelectionModel().select(tab);
            setStatus("Opened: " + file.getName());
        } catch (IOException e) {
            showError("Failed to open file: " + e.getMessage());
        }
    }
    
    private void openFileDialog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(TranslationManager.translate("Open BSL File"));
        // The dialog starts in BSL_ROOT and offers .bsl and .bsh files first, with an all-files
        // fallback.
        chooser.setInitialDirectory(new File(BSL_ROOT));
        chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(TranslationManager.translate("BSL Files"), "*.bsl", "*.bsh"),
            new FileChooser.ExtensionFilter(TranslationManager.translate("All Files"), "*.*")
        );
        
        File file = chooser.showOpenDialog(this);
        if (file != null) {
            openFile(file);
        }
    }
    
    private void openFolderDialog() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(TranslationManager.translate("Open Folder"));
        chooser.setInitialDirectory(new File(BSL_ROOT));
        
        File dir = chooser.showDialog(this);
        if (dir != null) {
            // Only the navigator's root changes. BSL_ROOT and the folder constants stay as they
            // are, and so do the places where new and converted files are written.
            projectNavigator.setRootFolder(dir.getAbsolutePath());
        }
    }
    
    /**
     * Save current file
     */
    private void saveCurrentFile() {
        if (currentEditor == null) return;
        
        // A buffer that was never saved has no file, so Save falls through to Save As.
        if (currentEditor.getFile() == null) {
            saveAsDialog();
        } else {
            saveFile(currentEditor, currentEditor.getFile());
        }
    }
    
    private void saveAsDialog() {
        if (currentEditor == null) return;
        
        FileChooser chooser = new FileChooser();
        chooser.setTitle(TranslationManager.translate("Save BSL File"));
        // Save As always starts in the Robots folder, whatever kind of file the buffer holds.
        chooser.setInitialDirectory(new File(EXPERTS_DIR));
        chooser.setInitialFileName(currentEditor.getFileName());
        chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(TranslationManager.translate("BSL Source"), "*.bsl"),
            new FileChooser.ExtensionFilter(TranslationManager.translate("BSL Include"), "*.bsh")
        );
        
        File file = chooser.showSaveDialog(this);
        if (file != null) {
            saveFile(currentEditor, file);
            // The editor is pointed at the chosen file so that later Saves write there without a
            // dialog.
            currentEditor.setFile(file);
            
            // Update tab title
            for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
                if (entry.getValue() == currentEditor) {
                    // The tab text is set from the chosen file's name. No " *" marker is added,
                    // because saveFile has already cleared the modified flag.
                    entry.getKey().setText(file.getName());
                    break;
                }
            }

            updateHeaderTitle();
        }
    }
    
    private void saveFile(EditorTab editor, File file) {
        try {
            // Files.write creates the target or truncates an existing one. Clearing the modified
            // flag fires the tab's listener, which drops the " *" suffix. The navigator refresh
            // makes a newly created file appear in the tree.
            java.nio.file.Files.write(file.toPath(), 
                                    editor.getContent().getBytes(StandardCharsets.UTF_8));
            editor.setModified(false);
            setStatus("Saved: " + file.getName());
            projectNavigator.refresh();
        } catch (IOException e) {
            showError("Failed to save file: " + e.getMessage());
        }
    }
    
    private void saveAllFiles() {
        // Only modified buffers that already have a file are written. Untitled buffers stay
        // unsaved, and the status message does not mention them.
        for (EditorTab editor : openTabs.values()) {
            if (editor.isModified() && editor.getFile() != null) {
                saveFile(editor, editor.getFile());
            }
        }
        setStatus("All files saved");
    }
    
    /**
     * Create an editor tab
     */
    private Tab createEditorTab(EditorTab editor) {
        // Every editor tab in this class is built here, which is where openTabs gets its entry.
        // The selection listener and the close checks rely on that entry.
        Tab tab = new Tab(editor.getFileName());
        tab.setContent(editor);
        // This handler runs when the user closes the tab from its header. Consuming the event
        // keeps the tab open. Otherwise the map entry is removed and the TabPane drops the tab.
        tab.setOnCloseRequest(e -> {
            if (editor.isModified()) {
                if (!confirmClose(editor)) {
                    e.consume();
                    return;
                }
            }
            openTabs.remove(tab);
        });
        
        // Update tab title on modification
        editor.modifiedProperty().addListener((obs, old, modified) -> {
            // For example, Trend.bsl shows as "Trend.bsl *" while modified and loses the marker
            // when saved.
            String name = editor.getFileName();
            tab.setText(modified ? name + " *" : name);
        });
        
        // Update status bar on caret position change
        editor.setOnCaretPositionChanged(() -> updateStatusBar());
        
        // The map entry is added before the caller puts the tab into the TabPane, so the selection
        // listener finds the editor as soon as the tab is selected.
        openTabs.put(tab, editor);
        return tab;
    }
    
    /**
     * Close current tab
     */
    private void closeCurrentTab() {
        Tab selected = editorTabPane.getSelectionModel().getSelectedItem();
        if (selected != null) {
            EditorTab editor = openTabs.get(selected);
            if (editor != null && editor.isModified()) {
                if (!confirmClose(editor)) {
                    return;
                }
            }
            // Removing the tab from the list does not go through its close-request handler. That
            // is why the unsaved-changes check and the map removal are done here as well.
            editorTabPane.getTabs().remove(selected);
            openTabs.remove(selected);

        }
    }
    
    /**
     * Close all tabs
     */
    private void closeAllTabs() {
        if (confirmCloseAll()) {
            // confirmCloseAll has already asked about each modified buffer. Clearing the tab list
            // then leaves the selection null, which clears currentEditor through the listener.
            editorTabPane.getTabs().clear();
            openTabs.clear();
        }
    }
    
    /**
     * Confirm closing a file with unsaved changes
     */
    private boolean confirmClose(EditorTab editor) {
        // Returns true when the tab may close. Save on a buffer that has a file writes it first,
        // and Don't Save discards the changes. Save on an untitled buffer, Cancel, or dismissing
        // the dialog all return false, so the buffer stays open.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("Save Changes");
        alert.setHeaderText("Save changes to " + editor.getFileName() + "?");
        alert.setContentText("Your changes will be lost if you don't save them.");
        
        ButtonType saveBtn = new ButtonType("Save");
        ButtonType dontSaveBtn = new ButtonType("Don't Save");
        // CANCEL_CLOSE makes this the answer a window close or Escape resolves to, so closing the
        // alert behaves like Cancel.
        ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        
        alert.getButtonTypes().setAll(saveBtn, dontSaveBtn, cancelBtn);
        
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            if (result.get() == saveBtn) {
                if (editor.getFile() != null) {
                    saveFile(editor, editor.getFile());
                    return true;
                } else {
                    // No file yet - the close is cancelled
                    return false;
                }
            } else if (result.get() == dontSaveBtn) {
                return true;
            }
        }
        return false;
    }
    
    private boolean confirmCloseAll() {
        // Prompts one buffer at a time, in map order, and stops at the first refusal. Buffers
        // saved before that point stay saved.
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
        // Each edit action is a no-op when no tab is selected. The EditorTab performs the actual
        // text operation.
        if (currentEditor != null) currentEditor.undo();
    }
    
    private void redo() {
        if (currentEditor != null) currentEditor.redo();
    }
    
    private void cut() {
        if (currentEditor != null) currentEditor.cut();
    }
    
    private void copy() {
        if (currentEditor != null) currentEditor.copy();
    }
    
    private void paste() {
        if (currentEditor != null) currentEditor.paste();
    }
    
    private void delete() {
        if (currentEditor != null) currentEditor.deleteSelection();
    }
    
    private void selectAll() {
        if (currentEditor != null) currentEditor.selectAll();
    }
    
    // ==================== Build Operations ====================
    
    /**
     * Run the engine's built-in regression suite. The report is streamed into
     * the Output panel; any case that fails also appears in the Errors panel.
     */
    private void runEngineSelfTest() {
        setStatus("Running engine self test...");
        outputPanel.clear();
        errorsPanel.clear();
        try {
            com.zalronix.bsl.ast.BslSelfTest.CaseReport report =
                com.zalronix.bsl.ast.BslSelfTest.runAll();
            // The report text is split into lines because the Output panel appends one line at a
            // time.
            for (String line : report.formatReport().split("\n")) {
                outputPanel.appendLine(line);
            }
            for (com.zalronix.bsl.ast.BslSelfTest.CaseResult r : report.results) {
                if (!r.passed) {
                    // Failures are listed under the name "SelfTest" with line and column 0.
                    // goToError finds no tab of that name unless one happens to be open, so these
                    // entries do not move any caret.
                    errorsPanel.addError("SelfTest", 0, 0,
                        r.name + " [" + r.category + "] expected " + r.expected
                        + " but produced " + r.actual
                        + (r.error != null ? " (" + r.error + ")" : ""));
                }
            }
            setStatus("Self test: " + report.passedCount() + "/" + report.total() + " passed");
            // If every case passed, the Output tab (1) is shown; any failure shows the Errors tab
            // (0).
            bottomTabPane.getSelectionModel().select(report.allPassed() ? 1 : 0);
        } catch (Exception e) {
            // Any exception from the suite ends the run. Lines already appended stay in the Output
            // panel.
            showError("Self test could not run: " + e.getMessage());
            setStatus("Self test failed to run");
        }
    }

    /**
     * Render a compatibility report for the open file into the Output panel,
     * checking the names it uses against the known functions.
     */
    private void showCompatibilityReport() {
        if (currentEditor == null) {
            showError("Open a file first.");
            return;
        }
        outputPanel.clear();
        try {
            String content = currentEditor.getContent();
            try {
                // Included files are merged in so that their functions count as defined. If
                // merging fails, the unmerged text is analysed.
                content = BSLEngine.mergeIncludes(content, currentEditor.getFile());
            } catch (Exception ignored) { /* report on the file as-is */ }

            // Vocabulary: interpreter-registered builtins + the builtin
            // catalogue + the file's own user-defined functions.
            java.util.Set<String> defined = new java.util.HashSet<>();
            try {
                // A fresh Interpreter is created only to read the names registered in its
                // environment. If that fails, the catalogue and the file's own declarations still
                // make up the vocabulary.
                defined.addAll(new com.zalronix.bsl.runtime.Interpreter()
                    .getEnvironment().getAllFunctions().keySet());
            } catch (Exception ignored) {}
            defined.addAll(com.zalronix.bsl.ast.BuiltinCatalog.allBuiltinNames());

            // Picks up declarations that start a line with one of the listed types. For example,
            // "double CalcLot(double risk)" adds CalcLot to the vocabulary.
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?m)^\\s*(?:void|int|double|bool|string|datetime|color|long|ulong|short|ushort|char|uchar|uint|float)"
                    + "\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
                .matcher(content);
            while (m.find()) defined.add(m.group(1));

            com.zalronix.bsl.ast.BuiltinCatalog.CompatibilityReport report =
                com.zalronix.bsl.ast.BuiltinCatalog.analyze(content, defined);
            for (String line : report.toReport().split("\n")) {
                outputPanel.appendLine(line);
            }
            // The coverage percentage comes from BuiltinCatalog.analyze. The status shows it, and
            // the Output tab is brought forward with the full report.
            setStatus("Compatibility: " + report.coveragePercent() + "%");
            bottomTabPane.getSelectionModel().select(1);
        } catch (Exception e) {
            showError("Could not build the compatibility report: " + e.getMessage());
        }
    }

    private void compileCurrentFile() {
        // The pipeline is merge includes, lex, then parse. The first stage that has errors fills
        // the Errors panel and ends the run.
        if (currentEditor == null) return;
        
        setStatus("Compiling...");
        errorsPanel.clear();
        outputPanel.clear();
        
        // Parse the source code
        String source = currentEditor.getContent();
        String fileName = currentEditor.getFileName();
        
        // Resolve #include directives before compiling.
        try {
            java.io.File sourceFile = currentEditor.getFile(); // may be null for unsaved buffers
            int originalLen = source.length();
            source = com.zalronix.bsl.runtime.BSLEngine.mergeIncludes(source, sourceFile);
            // A length change is the only sign that includes were merged, for example "1200 ->
            // 3400 characters". A merge failure is reported, and compilation continues on the
            // unmerged text.
            if (source.length() != originalLen) {
                outputPanel.appendLine("Merged includes: " + originalLen + " -> " + source.length() + " characters");
            }
        } catch (Exception ex) {
            outputPanel.appendLine("Could not merge includes: " + ex.getMessage());
        }
        
        // Lexical analysis
        Lexer lexer = new Lexer(source);
        List tokens = lexer.tokenize();
        
        // Lexer errors end the run before parsing, and their count goes into the status.
        if (lexer.hasErrors()) {
            for (Lexer.LexError error : lexer.getErrors()) {
                errorsPanel.addError(fileName, error.getLine(), error.getColumn(), error.getMessage());
            }
            setStatus("Compilation failed with " + lexer.getErrors().size() + " error(s)");
            bottomTabPane.getSelectionModel().select(0); // Show errors tab
            return;
        }
        
        // Syntax analysis
        Parser parser = new Parser(tokens, fileName);
        SyntaxTree.TranslationUnit ast = parser.parseTranslationUnit();
        
        if (parser.hasErrors()) {
            for (Parser.ParseError error : parser.getErrors()) {
                errorsPanel.addError(fileName, error.getLine(), error.getColumn(), error.getMessage());
            }
            setStatus("Compilation failed with " + parser.getErrors().size() + " error(s)");
            bottomTabPane.getSelectionModel().select(0);
            return;
        }
        
        // Compilation successful
        outputPanel.appendLine("Compiling: " + fileName);
        outputPanel.appendLine("Tokens: " + tokens.size());
        outputPanel.appendLine("Declarations: " + ast.getDeclarations().size());
        outputPanel.appendLine("");
        outputPanel.appendLine("Compilation successful!");
        outputPanel.appendLine("0 error(s), 0 warning(s)");
        setStatus("Compilation successful - 0 error(s), 0 warning(s)");
        bottomTabPane.getSelectionModel().select(1); // Show output tab
        
        // Report the output path
        if (currentEditor.getFile() != null) {
            // For example, Robots/Trend.bsl is reported as Robots/Trend.bsx. Untitled buffers have
            // no file and report no path.
            String outPath = currentEditor.getFile().getAbsolutePath().replace(".bsl", ".bsx");
            outputPanel.appendLine("Output: " + outPath);
        }
    }
    
    private void compileAllFiles() {
        // Counts every open tab, untitled ones included, and adds up lexer and parser errors. The
        // Output panel is left untouched.
        int totalErrors = 0;
        int totalFiles = 0;
        errorsPanel.clear();
        
        // Each open tab compiles as Compile does: includes merged, lexer, then parser on a clean lexer.
        for (EditorTab editor : openTabs.values()) {
            totalFiles++;
            String fileName = editor.getFileName();
            Lexer lexer = new Lexer(com.zalronix.bsl.runtime.BSLEngine.mergeIncludes(editor.getContent(), editor.getFile()));
            List tokens = lexer.tokenize();
            for (Lexer.LexError error : lexer.getErrors()) {
                errorsPanel.addError(fileName, error.getLine(), error.getColumn(), error.getMessage());
                totalErrors++;
            }
            // A file with lexer errors is not parsed, so it contributes only lexical errors, and
            // the loop moves on to the next tab.
            if (lexer.hasErrors()) continue;
            Parser parser = new Parser(tokens, fileName);
            parser.parseTranslationUnit();
            for (Parser.ParseError error : parser.getErrors()) {
                errorsPanel.addError(fileName, error.getLine(), error.getColumn(), error.getMessage());
                totalErrors++;
            }
        }
        // The Errors tab is brought forward only when at least one file reported an error.
        if (totalErrors > 0) bottomTabPane.getSelectionModel().select(0); // Show errors tab
        
        setStatus("Compiled " + totalFiles + " file(s) with " + totalErrors + " error(s)");
    }
    
    private void checkSyntax() {
        // Unlike compileCurrentFile, includes are not merged here, and the parser runs even after
        // lexer errors, so both lists are shown and counted. For example, 2 lexical and 1 syntax
        // error give "found 3 error(s)".
        if (currentEditor == null) return;
        
        setStatus("Checking syntax...");
        errorsPanel.clear();
        
        String source = currentEditor.getContent();
        String fileName = currentEditor.getFileName();
        
        // Lexical analysis
        Lexer lexer = new Lexer(source);
        List tokens = lexer.tokenize();
        
        if (lexer.hasErrors()) {
            for (Lexer.LexError error : lexer.getErrors()) {
                errorsPanel.addError(fileName, error.getLine(), error.getColumn(), error.getMessage());
            }
        }
        
        // Syntax analysis
        Parser parser = new Parser(tokens, fileName);
        parser.parseTranslationUnit();
        
        if (parser.hasErrors()) {
            for (Parser.ParseError error : parser.getErrors()) {
                errorsPanel.addError(fileName, error.getLine(), error.getColumn(), error.getMessage());
            }
        }
        
        int errorCount = lexer.getErrors().size() + parser.getErrors().size();
        if (errorCount == 0) {
            setStatus("Syntax check passed - no errors");
        } else {
            setStatus("Syntax check found " + errorCount + " error(s)");
            bottomTabPane.getSelectionModel().select(0);
        }
    }
    
    private void goToError(String file, int line, int column) {
        // Find the open file, then go to line
        for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
            // Matches by file name, and the first tab with that name wins. If no tab matches,
            // nothing happens.
            if (entry.getValue().getFileName().equals(file)) {
                editorTabPane.getSelectionModel().select(entry.getKey());
                entry.getValue().goToLine(line, column);
                return;
            }
        }
    }
    
    // ==================== Consent Gates ====================

    /**
     * Ensure the editor has been accepted, returning {@code false} when it
     * was refused or could not be presented.
     */
    private boolean ensureBslEditorConsent() {
        // The constructor calls this before initializeUI. That is why it does not call setStatus:
        // statusLabel would still be null. Any Throwable from the consent manager counts as a
        // refusal.
        if (bslEditorConsentGranted) return true;
        try {
            if (com.zalronix.consent.ConsentManager.getInstance().requireBslEditor()) {
                bslEditorConsentGranted = true;
                return true;
            }
            return false;
        } catch (Throwable t) {
            reportConsentFailure("BSL Editor", t);
            return false;
        }
    }

    private boolean ensureConversionConsent() {
        if (conversionConsentGranted) return true;
        try {
            // A refusal is not cached, so the next Convert asks again. Only an acceptance is
            // remembered for the session.
            if (com.zalronix.consent.ConsentManager.getInstance().requireConversion()) {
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

    private boolean ensureAiConsent() {
        // The strategy builder, Explain and Optimize share this gate, so one acceptance covers all
        // three.
        if (aiConsentGranted) return true;
        try {
            if (com.zalronix.consent.ConsentManager.getInstance().requireAiGeneration()) {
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
     * Record and surface a consent gate that failed to launch: the failure
     * is logged to the console and the Output panel, and the user is told
     * the feature is unavailable.
     */
    private void reportConsentFailure(String feature, Throwable t) {
        // The detail is the exception's simple class name, followed by ": message" when the
        // message is not null.
        String detail = t.getClass().getSimpleName()
            + (t.getMessage() != null ? ": " + t.getMessage() : "");
        System.err.println("[Consent] " + feature + " gate failed - " + detail);
        try {
            // outputPanel is still null when the editor consent fails inside the constructor,
            // which is why it is checked here.
            if (outputPanel != null) {
                outputPanel.appendLine("[Consent] " + feature + " gate failed - " + detail);
            }
        } catch (Throwable ignore) {
        }
        Runnable show = () -> {
            try {
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setTitle("Feature Unavailable");
                a.setHeaderText(feature + " is unavailable");
                a.setContentText("The terms for this feature could not be presented, "
                    + "so it has not been started.\n\nPlease contact support.\n\n" + detail);
                a.showAndWait();
            } catch (Throwable ignore) {
                // The console line above still records what happened.
            }
        };
        // The alert has to be built and shown on the FX thread. From any other thread it is queued
        // with runLater.
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }
    
    /**
     * Show the AI Strategy Builder.
     *
     * <p>Gated by the AI Generation consent. The window is created once;
     * closing it only hides it, so it can be brought back as it was.</p>
     */
    private void showStrategyBuilder() {
        if (!ensureAiConsent()) return;

        // The stage is created once and then reused, so the panel keeps its state. A hidden stage
        // is shown again and brought to the front.
        if (strategyBuilderStage != null) {
            if (!strategyBuilderStage.isShowing()) {
                strategyBuilderStage.show();
            }
            strategyBuilderStage.toFront();
            strategyBuilderStage.requestFocus();
            aiAssistantPanel.focus();
            return;
        }
        strategyBuilderStage = new Stage();
        strategyBuilderStage.setTitle("Strategy Builder");
        // The builder window is owned by the editor window, so it stays above it.
        strategyBuilderStage.initOwner(this);

        // Host the panel in its own BorderPane so it grows with the window.
        BorderPane aiHost = new BorderPane();
        // aiAssistantPanel is a single node, and a node has only one parent. It moves into this
        // host the first time, and because the stage is reused it is never re-parented.
        aiHost.setCenter(aiAssistantPanel);
        aiHost.setPadding(new Insets(10));

        // Page-header band around the panel.
        BorderPane rootPane = UiHelper.createPage("BSL Editor", "Strategy Builder", "✦", aiHost, null);

        // 780 by 580 is the starting size. The minimums below keep the panel usable when the
        // window is resized.
        Scene scene = new Scene(rootPane, 780, 580);
        UiHelper.applyTheme(scene);
        strategyBuilderStage.setScene(scene);
        strategyBuilderStage.setMinWidth(560);
        strategyBuilderStage.setMinHeight(380);
        // The close request is consumed and the stage is hidden instead, so the stage is never
        // closed. Its scene and the panel survive for the next open.
        strategyBuilderStage.setOnCloseRequest(ev -> {
            ev.consume();
            strategyBuilderStage.hide();
        });
        strategyBuilderStage.show();
        aiAssistantPanel.focus();
    }

    /**
     * Open generated code as an editor tab named after the strategy.
     */
    private void insertGeneratedCode(String code) {
        // For example, code whose header line is "//| Trend Rider |" opens as TrendRider.bsl.
        String fileName = extractStrategyName(code) + ".bsl";

        // Regenerating the same strategy replaces the source of its open tab.
        for (Map.Entry<Tab, EditorTab> entry : openTabs.entrySet()) {
            // The match is by name only, so a same-named tab for a saved file also has its text
            // replaced. The file on disk is unchanged until saved.
            if (fileName.equals(entry.getValue().getFileName())) {
                entry.getValue().setContent(code);
                editorTabPane.getSelectionModel().select(entry.getKey());
                setStatus("Updated " + fileName);
                return;
            }
        }

        // The new tab has no file, so its first Save asks for a location.
        EditorTab editor = new EditorTab(fileName, code, null);
        Tab tab = createEditorTab(editor);
        editorTabPane.getTabs().add(tab);
        editorTabPane.getSelectionModel().select(tab);
        setStatus("Opened " + fileName);
    }

    /**
     * Pull a usable file stem out of the generated source.
     *
     * <p>Takes the first {@code //| ... |} line among the first lines that is
     * not the "Generated by" line, keeping only letters, digits and
     * underscores.</p>
     */
    private String extractStrategyName(String code) {
        if (code == null) return "GeneratedStrategy";
        // A limit of 12 splits off at most 11 lines. The rest of the text becomes the twelfth
        // piece and is tested as one line, so only the top of the code is searched.
        for (String raw : code.split("\n", 12)) {
            String line = raw.trim();
            if (!line.startsWith("//|")) continue;
            // For example, "//|   Trend Rider v2   |" becomes "Trend Rider v2" once the bars are
            // removed and the text trimmed, then "TrendRiderv2" once spaces and other symbols are
            // dropped. A line of only dashes strips to nothing and is skipped.
            String inner = line.substring(3).replace("|", "").trim();
            if (inner.isEmpty() || inner.startsWith("Generated by")) continue;
            String stem = inner.replaceAll("[^A-Za-z0-9_]", "");
            if (!stem.isEmpty()) return stem;
        }
        return "GeneratedStrategy";
    }
    
    /**
     * The import runs in this order: conversion consent, ownership confirmation, file choice,
     * decoding, dialect detection, conversion, writing into the matching folder, then
     * verification. Each cancel point sets a status and returns without writing anything.
     */
    private void importSourceFile() {
        // Conversion carries its own consent, asked when the feature is used.
        if (!ensureConversionConsent()) return;
        // Second step: confirm ownership of the file.
        if (!confirmLegacyImportRights()) return;

        FileChooser chooser = new FileChooser();
        chooser.setTitle(TranslationManager.translate("Convert Source File"));

        // One combined filter; the real format is detected from the file's content.
        chooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter(TranslationManager.translate("Trading Script Source"), "*.mq4", "*.mq5", "*.mqh", "*.bsl", "*.bsh", "*.txt"),
            new FileChooser.ExtensionFilter(TranslationManager.translate("All Files"), "*.*")
        );
        
        File file = chooser.showOpenDialog(this);
        if (file == null) return;
        
        try {
            // Decode with encoding detection so UTF-16 files do not import
            // as scrambled text.
            byte[] raw = java.nio.file.Files.readAllBytes(file.toPath());
            // The bytes are decoded through MQL4ToBSLConverter whatever dialect the file later
            // turns out to be. describeEncoding inspects the same bytes for the Output summary.
            String sourceCode = MQL4ToBSLConverter.decodeWithEncodingDetection(raw);

            // Work out what the file actually is before touching it.
            DialectDetector.DetectionResult detection = DialectDetector.detect(file.getName(), sourceCode);
            // The detection summary goes to the console only.
            System.out.println("🔎 " + detection.describe());

            DialectDetector.Dialect dialect = detection.dialect;

            // A file that is already BSL skips conversion. It is still copied, under its own name,
            // into the folder for its program type, with the same replace prompt.
            if (dialect == DialectDetector.Dialect.NATIVE_BSL) {
                String target = targetDirFor(detection.programType, sourceCode, false);
                if (openConvertedFile(file.getName(), sourceCode, target) == null) {
                    setStatus("Conversion cancelled");
                    return;
                }
                outputPanel.appendLine("This file is already BSL - opened without conversion.");
                bottomTabPane.getSelectionModel().select(1);
                return;
            }

            // ALGO_CSHARP is rejected before any prompt, so no file or tab is touched.
            if (dialect == DialectDetector.Dialect.ALGO_CSHARP) {
                showError("This file is written in a different programming language.\n\n"
                    + "A converter for it is not available in this version.\n"
                    + "Nothing was changed.");
                return;
            }

            // For an unidentified file, ask rather than guess.
            if (!detection.isCertain()) {
                // Only an uncertain detection asks the user. A certain one converts straight away
                // with the detected dialect.
                dialect = askSourceDialect(detection);
                if (dialect == null) {
                    setStatus("Conversion cancelled");
                    return;
                }
            }

            // Any dialect other than EXTENDED, CLASSIC included, goes through MQL4ToBSLConverter.
            boolean extended = (dialect == DialectDetector.Dialect.EXTENDED);

            String bslCode = extended
                ? MQL5ToBSLConverter.convert(sourceCode)
                : MQL4ToBSLConverter.convert(sourceCode);

            String bslFileName = toBslFileName(file.getName());
            // The detected program type is passed even when the user chose the dialect, so only
            // the fallback folder heuristic depends on that choice.
            String targetDir = targetDirFor(detection.programType, sourceCode, extended);
            // An existing file of the same name in the target folder is replaced only after the
            // user agrees.
            if (openConvertedFile(bslFileName, bslCode, targetDir) == null) {
                setStatus("Conversion cancelled");
                return;
            }

            // These lines come after openConvertedFile because it clears the Output and Errors
            // panels. Anything appended before the call would be erased.
            outputPanel.appendLine("Imported " + file.getName() + " (" + raw.length + " bytes, "
                + describeEncoding(raw) + ")");
            outputPanel.appendLine("Saved to " + targetDir + File.separator + bslFileName);
            outputPanel.appendLine("");
            // Report on the dialect actually used.
            String report = extended
                ? MQL5ToBSLConverter.getConversionReport(sourceCode, bslCode)
                : MQL4ToBSLConverter.getConversionReport(sourceCode, bslCode);
            outputPanel.appendLine(report);

            // Verification checks the converted text in memory, not the written file, and adds its
            // own section below the conversion report.
            verifyConvertedFile(bslCode, bslFileName);

            bottomTabPane.getSelectionModel().select(1);

        } catch (IOException e) {
            // A write failure inside openConvertedFile is rethrown as the original IOException and
            // also lands here. Conversion errors arrive as RuntimeException.
            showError("Failed to read file: " + e.getMessage());
        } catch (RuntimeException e) {
            showError("Conversion failed: " + e.getMessage());
        }
    }
    
    /**
     * Ask which dialect to use when content sniffing could not decide.
     *
     * <p>Preselects the detector's best guess, but never converts without
     * the user choosing.
     *
     * @return the chosen dialect, or {@code null} if cancelled
     */
    private DialectDetector.Dialect askSourceDialect(DialectDetector.DetectionResult detection) {
        String mql4 = "Classic dialect";
        String mql5 = "Extended dialect";

        // Any guess other than EXTENDED preselects the classic entry.
        String preselect = detection.dialect == DialectDetector.Dialect.EXTENDED ? mql5 : mql4;

        javafx.scene.control.ChoiceDialog<String> dlg =
            new javafx.scene.control.ChoiceDialog<>(preselect, java.util.Arrays.asList(mql4, mql5));
        dlg.setTitle("Convert Source File");
        dlg.setHeaderText("This file's format could not be identified with certainty.");
        dlg.setContentText("Choose how it should be read."
            + "\n" + "Best guess: " + preselect
            + " (" + detection.confidence + "% match).");
        dlg.initOwner(this);

        java.util.Optional<String> choice = dlg.showAndWait();
        // Cancelling or closing the dialog gives an empty Optional, which the caller treats as
        // cancel.
        if (choice.isEmpty()) return null;
        // The answer is mapped back by comparing it with the label text, so the two labels must
        // stay distinct.
        return mql5.equals(choice.get())
            ? DialectDetector.Dialect.EXTENDED
            : DialectDetector.Dialect.CLASSIC;
    }

    /**
     * Choose the folder a converted file belongs in.
     *
     * <p>A program type the detector proved is trusted directly; otherwise
     * the converter's file-type heuristic decides, with Robots as the
     * fallback.</p>
     */
    private String targetDirFor(DialectDetector.ProgramType programType, String sourceCode,
                                boolean isMql5) {
        // For example, a file the detector marked INDICATOR goes to Indicators without consulting
        // the converter. An unknown type for which detectFileType returns "script" goes to
        // Scripts, and anything else goes to Robots.
        if (programType == DialectDetector.ProgramType.INDICATOR) return INDICATORS_DIR;
        if (programType == DialectDetector.ProgramType.SCRIPT)    return SCRIPTS_DIR;
        if (programType == DialectDetector.ProgramType.EXPERT)    return EXPERTS_DIR;

        String detected = isMql5
            ? MQL5ToBSLConverter.detectFileType(sourceCode)
            : MQL4ToBSLConverter.detectFileType(sourceCode);
        if ("indicator".equals(detected)) return INDICATORS_DIR;
        if ("script".equals(detected))    return SCRIPTS_DIR;
        return EXPERTS_DIR;
    }

    /**
     * Derive the converted file's name by replacing the last extension
     * with {@code .bsl}.
     */
    private String toBslFileName(String sourceFileName) {
        int dot = sourceFileName.lastIndexOf('.');
        // For example, "Trend.mq4" gives "Trend.bsl" and "a.b.mq5" gives "a.b.bsl". A leading dot,
        // as in ".hidden", is not taken as an extension, giving ".hidden.bsl".
        String stem = dot > 0 ? sourceFileName.substring(0, dot) : sourceFileName;
        return stem + ".bsl";
    }

    /**
     * Write a converted file and open it in the editor.
     *
     * <p>A write failure is rethrown to the caller. Returns null when the user declines
     * to replace an existing file.</p>
     */
    private File openConvertedFile(String fileName, String content, String targetDir) {
        File bslFile = new File(targetDir, fileName);
        if (bslFile.exists()) {
            Alert ask = new Alert(Alert.AlertType.CONFIRMATION,
                fileName + " already exists in " + targetDir + ".\nReplace it?",
                ButtonType.OK, ButtonType.CANCEL);
            ask.initOwner(this);
            // Dismissing the prompt counts as Cancel through orElse; only OK goes on to overwrite
            // the file.
            if (ask.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return null;
        }

        try {
            // The folder is created first, so a missing Robots, Indicators or Scripts folder does
            // not make the write fail.
            java.nio.file.Files.createDirectories(java.nio.file.Paths.get(targetDir));
            java.nio.file.Files.write(bslFile.toPath(),
                content.getBytes(StandardCharsets.UTF_8));

            // If the file is already open, its tab gets the new text and is marked unmodified,
            // since the disk now matches it. No second tab is opened.
            Tab tab = openTabFor(bslFile);
            if (tab != null) {
                openTabs.get(tab).setContent(content);
                openTabs.get(tab).setModified(false);
            } else {
                EditorTab editor = new EditorTab(fileName, content, bslFile);
                tab = createEditorTab(editor);
                editorTabPane.getTabs().add(tab);
            }
            editorTabPane.getSelectionModel().select(tab);

            // A fresh import starts with a clean slate.
            outputPanel.clear();
            errorsPanel.clear();
            return bslFile;
        } catch (Throwable ex) {
            // Every Throwable, checked or not, is rethrown unchanged through sneakyThrow, so the
            // caller sees the original IOException.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Run the normal build path over the converted source - the same
     * Lexer and Parser the toolbar's "Compile" uses - and report the outcome.
     */
    private void verifyConvertedFile(String source, String fileName) {
        outputPanel.appendLine("");
        outputPanel.appendLine("Verification");
        outputPanel.appendLine("----------------------------------------------------");

        try {
            // Includes are not merged here, so the converted text is checked exactly as it stands.
            Lexer lexer = new Lexer(source);
            List tokens = lexer.tokenize();

            if (lexer.hasErrors()) {
                for (Lexer.LexError err : lexer.getErrors()) {
                    // Errors are filed under the converted file's name, which is also its tab's
                    // name, so goToError can jump to them.
                    errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
                }
                outputPanel.appendLine("Does not compile: " + lexer.getErrors().size() + " lexical error(s).");
                outputPanel.appendLine("See the Errors tab, then fix the file by hand.");
                setStatus("Imported with " + lexer.getErrors().size() + " error(s)");
                return;
            }

            Parser parser = new Parser(tokens, fileName);
            SyntaxTree.TranslationUnit unit = parser.parseTranslationUnit();

            if (parser.hasErrors()) {
                for (Parser.ParseError err : parser.getErrors()) {
                    errorsPanel.addError(fileName, err.getLine(), err.getColumn(), err.getMessage());
                }
                outputPanel.appendLine("Does not compile: " + parser.getErrors().size() + " syntax error(s).");
                outputPanel.appendLine("See the Errors tab, then fix the file by hand.");
                setStatus("Imported with " + parser.getErrors().size() + " error(s)");
                return;
            }

            outputPanel.appendLine("Compiles cleanly.");
            outputPanel.appendLine("Tokens: " + tokens.size()
                + ", declarations: " + unit.getDeclarations().size());

            // Calls to names that do not exist still parse, so check them separately.
            reportUnknownFunctions(source);

            // The status reports success once both passes are clean. Unknown names and risks
            // appear in Output but do not change the status.
            setStatus("Imported and verified: " + fileName);

        } catch (RuntimeException e) {
            // A RuntimeException from the lexer, the parser or the reports is caught here, so the
            // import itself still counts as done.
            outputPanel.appendLine("Verification could not run: " + e.getMessage());
            setStatus("Imported, verification failed");
        }
    }

    /**
     * Report call names that are defined nowhere in the file and absent from
     * the function catalogue. These compile but fail at run time.
     */
    private void reportUnknownFunctions(String source) {
        Set<String> known = loadCatalogueFunctionNames();
        if (known.isEmpty()) {
            // The specification did not load; reporting would flag every
            // builtin and be worse than saying nothing.
            return;
        }

        // Functions the file declares itself.
        Set<String> declared = new HashSet<>();
        // Only the return types listed here count. A function declared with another type, such as
        // uint, is treated as unknown unless the catalogue has it.
        Matcher def = Pattern.compile(
            "(?m)^\\s*(?:void|int|long|double|float|bool|string|datetime|color)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
            .matcher(source);
        while (def.find()) declared.add(def.group(1));

        // Control keywords and type names that look like calls but are not.
        Set<String> notACall = new HashSet<>(Arrays.asList(
            "if", "else", "for", "while", "do", "return", "switch", "case", "sizeof",
            "int", "double", "bool", "string", "datetime", "color", "void", "long", "float",
            "static", "const", "true", "false"));

        // Strip string literals so a quoted name is not mistaken for a call.
        String withoutStrings = source.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "\"\"");
        // And comments, which commonly quote call-like text.
        withoutStrings = withoutStrings.replaceAll("//[^\\n]*", "");
        // Strings are blanked before comments are removed, so a "//" inside a string cannot cut a
        // line short. (?s) lets the block-comment pattern span lines, and the lazy .*? stops at
        // the first closing marker.
        withoutStrings = withoutStrings.replaceAll("(?s)/\\*.*?\\*/", "");

        // The TreeSet sorts the names alphabetically and lists each name once, however often it is
        // called.
        Set<String> unknown = new java.util.TreeSet<>();
        // Any identifier followed by "(" counts as a call, including names in declarations, which
        // the declared set then filters out. For example, in "if (x) Foo(1);" the keyword is
        // skipped and Foo is looked up.
        Matcher call = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
            .matcher(withoutStrings);
        while (call.find()) {
            String name = call.group(1);
            if (notACall.contains(name)) continue;
            if (declared.contains(name)) continue;
            if (known.contains(name)) continue;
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
            outputPanel.appendLine(
                "These parse correctly but will fail at run time. Replace them with a BSL equivalent.");
        }

        // The risk report runs only when the catalogue loaded, since an empty catalogue makes this
        // method return early.
        reportConversionRisks(source, withoutStrings);
    }

    /**
     * Flag patterns in converted code that compile but are likely to
     * misbehave once the strategy trades.
     *
     * <p>These are not reported as errors because they may be intended.</p>
     */
    private void reportConversionRisks(String source, String withoutStrings) {
        java.util.List<String> risks = new java.util.ArrayList<>();

        // 1. Assignment to an input. Collect the input names first.
        Matcher inputMatcher = Pattern.compile(
            "(?m)^\\s*input\\s+\\w+\\s+([A-Za-z_]\\w*)").matcher(withoutStrings);
        Set<String> inputs = new java.util.LinkedHashSet<>();
        while (inputMatcher.find()) inputs.add(inputMatcher.group(1));

        for (String name : inputs) {
            // The look-behind rejects a name preceded by a word character or a dot, so MaxLots or
            // obj.Lots do not match Lots. "=(?!=)" accepts assignment but not the comparison ==.
            Matcher assign = Pattern.compile(
                "(?<![\\w.])" + java.util.regex.Pattern.quote(name)
                + "\\s*(?:\\+\\+|--|=(?!=)|\\+=|-=|\\*=|/=)").matcher(withoutStrings);
            while (assign.find()) {
                // The declaration itself ("input double X = 1;") is not an
                // assignment to flag.
                String line = withoutStrings.substring(
                    withoutStrings.lastIndexOf('\n', assign.start()) + 1,
                    Math.min(withoutStrings.length(), assign.end())).trim();
                if (line.startsWith("input ")) continue;
                risks.add("the strategy assigns to input '" + name
                    + "', which BSL does not allow. It needs a working copy seeded in OnInit.");
                // One finding per input is enough, so the loop stops at the first real assignment.
                break;
            }
        }

        // 2. A non-void function containing a bare "return;".
        Matcher fn = Pattern.compile(
            "(?m)^\\s*(int|long|double|float|bool|string|datetime|color)\\s+([A-Za-z_]\\w*)\\s*\\([^)]*\\)\\s*\\{")
            .matcher(withoutStrings);
        // The signature pattern allows the brace on the next line and leaves out void, so only
        // value-returning functions are scanned. For example, "int f() { if(x) return; return 1;
        // }" is flagged.
        while (fn.find()) {
            // Take the function body by brace count.
            int start = withoutStrings.indexOf('{', fn.start());
            int depth = 0;
            int end;
            // The brace counter starts at the opening brace. An unbalanced body runs to the end of
            // the text and is still scanned.
            for (end = start; end < withoutStrings.length(); end++) {
                char c = withoutStrings.charAt(end);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) break;
            }
            String body = withoutStrings.substring(start, Math.min(end, withoutStrings.length()));
            if (Pattern.compile("\\breturn\\s*;").matcher(body).find()) {
                risks.add("'" + fn.group(2) + "' is declared " + fn.group(1)
                    + " but returns nothing on at least one path.");
            }
        }

        // 3. A forward loop over the open orders that closes or deletes as it
        //    goes. Closing shifts the indices underneath it, so orders are skipped.
        Matcher loop = Pattern.compile(
            "for\\s*\\(\\s*\\w+\\s+\\w+\\s*=\\s*0\\s*;[^;]*OrdersTotal\\s*\\(\\s*\\)")
            .matcher(withoutStrings);
        // Finds loops that start at 0 and mention OrdersTotal() in the condition, such as "for(int
        // i=0;i<OrdersTotal();i++)".
        while (loop.find()) {
            int close;
            int parens = 0;
            // Parentheses are counted from the header's "(" to find its matching ")". The body
            // then starts at the next non-space character.
            for (close = withoutStrings.indexOf('(', loop.start()); close < withoutStrings.length(); close++) {
                char c = withoutStrings.charAt(close);
                if (c == '(') parens++;
                else if (c == ')' && --parens == 0) break;
            }
            int start = close + 1;
            while (start < withoutStrings.length() && Character.isWhitespace(withoutStrings.charAt(start))) start++;
            // A loop whose header never closes has nothing to scan.
            if (start >= withoutStrings.length()) continue;
            int depth = 0;
            int end;
            boolean braced = withoutStrings.charAt(start) == '{';
            // A braced body is measured by brace depth. Because braced is part of the loop
            // condition, an unbraced body skips this scan.
            for (end = start; braced && end < withoutStrings.length(); end++) {
                char c = withoutStrings.charAt(end);
                if (c == '{') depth++;
                else if (c == '}' && --depth == 0) break;
            }
            // A single-statement body runs to its semicolon.
            if (!braced) {
                end = withoutStrings.indexOf(';', start);
                if (end < 0) end = withoutStrings.length();
            }
            String body = withoutStrings.substring(start, Math.min(end, withoutStrings.length()));
            if (body.contains("OrderClose(") || body.contains("OrderDelete(")) {
                risks.add("a loop counts upward through open orders while closing them. "
                    + "Closing shifts the remaining positions, so orders are skipped. "
                    + "It should count downward.");
                // Only the first offending loop is reported.
                break;
            }
        }

        // 4. Point used without any MODE_DIGITS check.
        if (withoutStrings.contains("Point")
                && !withoutStrings.contains("MODE_DIGITS")) {
            // Checks 4 to 6 are plain substring tests on the whole text, so any identifier
            // containing the word counts, for example PointValue for Point.
            risks.add("distances use Point without checking MODE_DIGITS. "
                + "On a 3 or 5 digit symbol every distance will be out by a factor of ten.");
        }

        // 5. Trade results that are never examined.
        if (withoutStrings.contains("OrderSend")
                && !withoutStrings.contains("GetLastError")) {
            risks.add("order results are never checked, so a rejected order passes unnoticed.");
        }

        // 6. Operating on every open position with no magic filter.
        if (withoutStrings.contains("OrdersTotal")
                && !withoutStrings.contains("OrderMagicNumber")) {
            risks.add("open orders are not filtered by magic number, so this strategy can act on "
                + "trades belonging to another robot.");
        }

        outputPanel.appendLine("");
        // An empty list still prints a line, so the user can tell the check ran.
        if (risks.isEmpty()) {
            outputPanel.appendLine("No further conversion risks found.");
            return;
        }
        outputPanel.appendLine("Needs attention before running (" + risks.size() + "):");
        for (String risk : risks) {
            outputPanel.appendLine("   " + risk);
        }
        outputPanel.appendLine("");
        outputPanel.appendLine(
            "These all compile. They fail only once the strategy is trading, so fix them first.");
    }

    /**
     * Names known to the BSL function catalogue, read from the language
     * specification resource. Read once and then cached.
     */
    private Set<String> loadCatalogueFunctionNames() {
        if (catalogueFunctionNames != null) return catalogueFunctionNames;
        // The empty set is cached before reading, so a missing or unreadable resource is tried
        // only once. Later calls get the empty set, and reportUnknownFunctions stays silent.
        catalogueFunctionNames = new HashSet<>();
        try (InputStream in = BSLEditorWindow.class.getResourceAsStream("/bsl/bsl-language-spec.json")) {
            if (in == null) return catalogueFunctionNames;
            // Every "name" string in the JSON that is a valid identifier is collected, at any
            // nesting level.
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Names appear as "name":"Xxx".
            Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"([A-Za-z_][A-Za-z0-9_]*)\"").matcher(json);
            while (m.find()) catalogueFunctionNames.add(m.group(1));
        } catch (Exception e) {
            System.err.println("[!] Could not read BSL catalogue: " + e.getMessage());
        }
        return catalogueFunctionNames;
    }

    /**
     * Describe the most likely encoding of the bytes that were read, from
     * byte-order marks and the share of zero bytes.
     */
    private String describeEncoding(byte[] raw) {
        if (raw.length >= 2) {
            int b0 = raw[0] & 0xFF, b1 = raw[1] & 0xFF;
            // FF FE and FE FF are the UTF-16 little- and big-endian byte-order marks, and EF BB BF
            // is the UTF-8 one.
            if (b0 == 0xFF && b1 == 0xFE) return "UTF-16LE";
            if (b0 == 0xFE && b1 == 0xFF) return "UTF-16BE";
        }
        if (raw.length >= 3 && (raw[0] & 0xFF) == 0xEF
                && (raw[1] & 0xFF) == 0xBB && (raw[2] & 0xFF) == 0xBF) {
            return "UTF-8 with BOM";
        }
        // A high proportion of zero bytes is the tell for unmarked UTF-16.
        int zeros = 0;
        int sample = Math.min(raw.length, 512);
        for (int i = 0; i < sample; i++) if (raw[i] == 0) zeros++;
        // More than a quarter zero bytes in the first 512 counts as UTF-16, since ASCII text in
        // UTF-16 has a zero in every other byte. For example, 200 zeros in 512 bytes gives 800 >
        // 512. An empty file skips the test and reports UTF-8 or ANSI.
        if (sample > 0 && zeros * 4 > sample) return "UTF-16 without BOM";
        return "UTF-8 or ANSI";
    }

    /**
     * At the call site T is inferred as RuntimeException, so any Throwable, even a checked one, is
     * thrown without a throws clause. The method never returns. Its RuntimeException return type
     * only lets callers write "throw sneakyThrow(ex)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Ask the user to confirm their rights to the files they import.
     *
     * <p>The answer can be remembered in a marker file under the BSL root,
     * after which the question is not asked again.</p>
     *
     * @return {@code true} if the user confirmed they may import this file
     */
    private boolean confirmLegacyImportRights() {
        if (legacyImportRightsAcknowledged) {
            return true;
        }

        File ack = new File(BSL_ROOT, LEGACY_IMPORT_ACK_FILE);
        // Only the marker's existence is checked; its content is never read.
        if (ack.exists()) {
            legacyImportRightsAcknowledged = true;
            return true;
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(this);
        alert.setTitle("Source File Ownership");
        alert.setHeaderText("Confirm your rights to this source file");
        alert.setContentText(
            "The import tool converts a plain text source file into BSL.\n\n"
            + "By continuing you confirm that you are the author of this file, or that you hold "
            + "a valid licence permitting you to modify and convert it.\n\n"
            + "Importing source code that belongs to a third party without permission may infringe "
            + "that party's rights. Responsibility for the imported file rests with you as the user.");

        CheckBox dontAskAgain = new CheckBox("I understand - do not ask again");
        // The checkbox sits in the expandable area, which is expanded at once so the box is
        // visible without a click.
        alert.getDialogPane().setExpandableContent(new javafx.scene.layout.VBox(dontAskAgain));
        alert.getDialogPane().setExpanded(true);

        ButtonType confirm = new ButtonType("I Confirm - Continue");
        ButtonType cancel = new ButtonType("Cancel",
                ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(confirm, cancel);

        java.util.Optional<ButtonType> result = alert.showAndWait();
        // Cancel and closing the dialog both return false.
        if (result.isEmpty() || result.get() != confirm) {
            setStatus("Import cancelled");
            return false;
        }

        // Note the confirmation in the Output panel.
        outputPanel.appendLine("Legacy import: ownership confirmed by user.");

        // Without the tick, the confirmation holds for this import only. The session flag stays
        // false, and the next import asks again.
        if (dontAskAgain.isSelected()) {
            legacyImportRightsAcknowledged = true;
            try {
                java.nio.file.Files.createDirectories(java.nio.file.Paths.get(BSL_ROOT));
                // The folder and the marker are both under BSL_ROOT, matching the existence check
                // above.
                java.nio.file.Files.write(ack.toPath(),
                    ("acknowledged=" + java.time.LocalDateTime.now().format(
                        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "\n").getBytes());
            } catch (IOException e) {
                // Losing the marker only means the prompt is asked again; it
                // does not affect the current import.
                System.err.println("[!] Failed to store import acknowledgement: " + e.getMessage());
            }
        }

        return true;
    }

    private void explainCode() {
        if (!ensureAiConsent()) return;
        if (currentEditor != null) {
            String selected = currentEditor.getSelectedText();
            // Nothing is sent when the selection is empty. The Output tab is brought forward
            // because the panel's message callback writes there.
            if (selected != null && !selected.isEmpty()) {
                aiAssistantPanel.explainCode(selected);
                bottomTabPane.getSelectionModel().select(1);
            }
        }
    }
    
    private void optimizeCode() {
        if (!ensureAiConsent()) return;
        if (currentEditor != null) {
            // Optimize sends the whole buffer, not the selection.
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
        // Clears breakpoints in every open tab, not just the selected one.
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
            // Re-inserted at index 0, so the navigator comes back above the toolbox.
            leftSplitPane.getItems().add(0, projectNavigator);
        }
    }
    
    private void toggleToolbox() {
        if (leftSplitPane.getItems().contains(toolboxPanel)) {
            leftSplitPane.getItems().remove(toolboxPanel);
        } else {
            // Appended at the end, which keeps the toolbox below the navigator.
            leftSplitPane.getItems().add(toolboxPanel);
        }
    }
    
    private void toggleErrorsPanel() {
        // Hides the whole bottom TabPane, the Output tab included, and takes it out of layout
        // while hidden.
        bottomTabPane.setVisible(!bottomTabPane.isVisible());
        bottomTabPane.setManaged(bottomTabPane.isVisible());
    }
    
    private void zoomIn() {
        // Zoom applies only to the selected editor.
        if (currentEditor != null) currentEditor.zoomIn();
    }
    
    private void zoomOut() {
        if (currentEditor != null) currentEditor.zoomOut();
    }
    
    private void resetZoom() {
        if (currentEditor != null) currentEditor.resetZoom();
    }
    
    // ==================== Find Operations ====================
    
    private void showFindDialog() {
        if (currentEditor != null) {
            currentEditor.showFindDialog();
        }
    }
    
    private void showReplaceDialog() {
        if (currentEditor != null) {
            currentEditor.showReplaceDialog();
        }
    }
    
    private void showGoToLineDialog() {
        if (currentEditor == null) return;
        
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Go to Line");
        dialog.setHeaderText("Enter line number:");
        dialog.setContentText("Line:");
        
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(lineStr -> {
            try {
                // A non-numeric entry is ignored. The caret goes to column 1 of the given line,
                // and range checks are left to goToLine.
                int line = Integer.parseInt(lineStr);
                currentEditor.goToLine(line, 1);
            } catch (NumberFormatException ignored) {}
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
        alert.setContentText(
            "BSTrader Scripting Language Editor\n\n" +
            "A professional IDE for creating:\n" +
            "- Trading Robots\n" +
            "- Custom Indicators\n" +
            "- Scripts\n\n" +
            "Features:\n" +
            "- Industry-standard compatible syntax\n" +
            "- AI Strategy Builder\n" +
            "- Source File Converter\n\n" +
            "(c) 2026 Example Software Ltd"
        );
        alert.showAndWait();
    }
    
    // ==================== Templates ====================
    
    private void insertTemplate(String type) {
        if (currentEditor == null) return;
        
        // An unknown key leaves the empty string, so nothing visible is inserted. Each snippet
        // starts with a newline, so it begins on a fresh line after the caret.
        String template = "";
        switch (type) {
            case "function":
                template = "\nvoid MyFunction() {\n    \n}\n";
                break;
            case "oninit":
                template = "\nvoid OnInit() {\n    \n}\n";
                break;
            case "ontick":
                template = "\nvoid OnTick() {\n    \n}\n";
                break;
            case "oncalculate":
                template = "\nint OnCalculate(const int rates_total,\n                const int prev_calculated,\n                const double &open[],\n                const double &high[],\n                const double &low[],\n                const double &close[],\n                const long &tick_volume[],\n                const long &volume[],\n                const int &spread[]) {\n    return rates_total;\n}\n";
                break;
            case "ordersend":
                // This snippet refers to StopLoss and TakeProfit, which the Robot template
                // declares as inputs.
                template = "\nint ticket = OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, \n                        Ask - StopLoss * Point, \n                        Ask + TakeProfit * Point, \n                        \"My Order\");\n";
                break;
            case "indicator":
                template = "\ndouble ma = iMA(Symbol(), Period(), 14, 0, MODE_SMA, PRICE_CLOSE, 0);\n";
                break;
        }
        
        currentEditor.insertText(template);
    }
    
    private void insertCode(String code) {
        // The toolbox callback is ignored when no tab is selected.
        if (currentEditor != null) {
            currentEditor.insertText(code);
        }
    }
    
    // ==================== Setup ====================
    
    private void setupKeyboardShortcuts() {
        // Shortcuts are handled by menu items
    }
    
    private void setStatus(String message) {
        // Needs statusLabel, which createStatusBar assigns during initializeUI.
        statusLabel.setText(message);
    }
    
    private void showError(String message) {
        // The error alert blocks until dismissed and has no owner window set.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error");
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Open the BSL Editor.
     *
     * <p>Access is gated inside the constructor itself. If the consent was
     * not accepted the returned window is already closing, so the caller
     * never needs to test for null.</p>
     */
    public static BSLEditorWindow open() {
        // The constructor may already have recorded a refusal. show then triggers the
        // WINDOW_SHOWING handler, which makes the window transparent and closes it.
        BSLEditorWindow editor = new BSLEditorWindow();
        editor.show();
        return editor;
    }
}
