/*
 * Builds a JavaFX panel that turns a plain-language strategy description into BSL source, checks
 * that source with the BSL lexer and parser, and only then hands it to the editor. Generate reads
 * the inputs on the FX thread, runs intent parsing, generation and verification on a daemon worker
 * thread, and collects the results in an Outcome that present() reports back on the FX thread. All
 * report text goes through appendOutput and clearOutput, which forward to the caller's callbacks,
 * and every UI update goes through runOnFx so it lands on the FX thread whichever thread calls it.
 * verifiedSource is the state that gates Insert and Copy. Two public helpers, explainCode and
 * optimizeCode, run line-based text scans over existing code and write into the same report.
 */
package com.zalronix.bsl.editor.components;

import com.zalronix.bsl.core.BSLASTNodes;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;
import com.zalronix.bsl.generator.BSLIntentParser;
import com.zalronix.bsl.generator.BSLStrategyGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Strategy builder panel.
 *
 * <p>Turns a plain-language description into BSL source that has been lexed
 * and parsed successfully before it is shown. Runs entirely on the local
 * machine - no network calls, no external model.</p>
 *
 * <p>Output is written through the report callbacks rather than a panel of
 * its own. This panel holds only the inputs and the actions.</p>
 */
public class AIAssistantPanel extends VBox {

    private static final String MONO_FONT =
        "-fx-font-family: 'Consolas', 'Monaco', monospace;";

    /**
     * Shared by the name field and the description area; the description area appends a font size
     * after it, so this string must stay a complete run of declarations ending in a semicolon.
     */
    private static final String LIGHT_FIELD =
        "-fx-control-inner-background: #FFFFFF;" +
        "-fx-background-color: #FFFFFF;" +
        "-fx-text-fill: #1E1E1E;" +
        "-fx-highlight-fill: #B5D5FF;" +
        "-fx-highlight-text-fill: #1E1E1E;" +
        "-fx-border-color: #C0C0C0;" +
        "-fx-border-radius: 3;" +
        "-fx-background-radius: 3;";

    /**
     * These three inputs are read once at the start of each generate() call; edits made while a
     * run is in progress do not affect that run.
     */
    private ComboBox<String> strategyTypeBox;
    private TextField strategyNameField;
    private TextArea descriptionArea;

    private Label statusLabel;
    private ProgressIndicator busyIndicator;
    private Button generateBtn;
    private Button templatesBtn;
    private Button clearBtn;
    private Button insertBtn;
    private Button copyBtn;

    /**
     * Receives only source that passed verification; when null, present() prints the code into the
     * report instead and Insert does nothing.
     */
    private final Consumer<String> onInsertCode;
    /**
     * When null, appendOutput prints each line to standard output with a prefix.
     */
    private final Consumer<String> onReportLine;
    /**
     * When null, clearOutput does nothing, so earlier report text stays where the caller shows it.
     */
    private final Runnable onReportClear;

    /**
     * Stays null when initializeEngine fails; generate(), clear() and setBusy() test generator for
     * null to keep the panel in its unavailable state.
     */
    private BSLIntentParser parser;
    private BSLStrategyGenerator generator;
    private String engineError;

    /** The last code that survived verification. Insert is disabled without it. */
    private String verifiedSource;

    /**
     * Without report callbacks, report lines go to standard output and clearing the report has no
     * effect.
     */
    public AIAssistantPanel(Consumer<String> onInsertCode) {
        this(onInsertCode, null, null);
    }

    public AIAssistantPanel(Consumer<String> onInsertCode,
                            Consumer<String> onReportLine,
                            Runnable onReportClear) {
        this.onInsertCode = onInsertCode;
        this.onReportLine = onReportLine;
        this.onReportClear = onReportClear;
        // initializeUI must run first: initializeEngine disables generateBtn and writes
        // statusLabel on failure, and both are created only by the layout code.
        initializeUI();
        initializeEngine();
    }

    private void initializeEngine() {
        try {
            parser = new BSLIntentParser();
            generator = new BSLStrategyGenerator(parser);
            // Replaces the "Starting..." text that buildStatusBar sets.
            setStatus("Ready - " + parser.getTermCount()
                + " terms loaded", false);
        } catch (RuntimeException e) {
            // getMessage() can be null; String.valueOf below turns that into the text "null"
            // instead of throwing.
            engineError = e.getMessage();
            // Only RuntimeException is caught here; after this, generator stays null and setBusy
            // keeps this button disabled.
            generateBtn.setDisable(true);
            setStatus("Strategy builder unavailable: " + engineError, true);
            appendOutput("The strategy builder could not start.");
            appendOutput("");
            appendOutput(String.valueOf(engineError));
            appendOutput("");
            appendOutput("Expected resources on the classpath:");
            appendOutput("   /bsl/bsl-intent-lexicon.json");
            appendOutput("   /bsl/bsl-block-library.json");
            appendOutput("   /bsl/bsl-language-spec.json");
        }
    }

    // ------------------------------------------------------------------
    //  Layout
    // ------------------------------------------------------------------

    private void initializeUI() {
        setPadding(new Insets(10));
        setSpacing(8);
        setStyle("-fx-background-color: #FAFAFA;");

        // The order of these calls is the top-to-bottom order of the panel.
        getChildren().addAll(
            buildHeader(),
            buildConfigRow(),
            buildDescriptionSection(),
            buildActionRow(),
            buildStatusBar()
        );

        // The description field takes the height; there is no scrolling
        // output area here, so the editor above can have the room.
        setMinHeight(200);
    }

    private Node buildHeader() {
        Label title = new Label("Strategy Builder");
        title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;"
            + " -fx-text-fill: #1E1E1E;");

        Label subtitle = new Label("Runs entirely on this machine");
        subtitle.setStyle("-fx-font-size: 11px; -fx-text-fill: #707070;");

        HBox header = new HBox(10, title, subtitle);
        header.setAlignment(Pos.CENTER_LEFT);
        return header;
    }

    private Node buildConfigRow() {
        Label typeLabel = new Label("Type:");
        typeLabel.setStyle("-fx-text-fill: #1E1E1E;");

        strategyTypeBox = new ComboBox<>();
        strategyTypeBox.getItems().addAll(
            "Expert Advisor (Robot)",
            "Custom Indicator",
            "Script"
        );
        // The default must be one of the items; runPipeline maps any value not starting with
        // "Custom Indicator" or "Script" to "expert".
        strategyTypeBox.setValue("Expert Advisor (Robot)");
        strategyTypeBox.setPrefWidth(200);
        strategyTypeBox.setStyle(
            "-fx-background-color: #FFFFFF;"
          + "-fx-border-color: #C0C0C0;"
          + "-fx-border-radius: 3;"
          + "-fx-background-radius: 3;");

        Label nameLabel = new Label("Name:");
        nameLabel.setStyle("-fx-text-fill: #1E1E1E;");

        strategyNameField = new TextField("MyStrategy");
        strategyNameField.setPrefWidth(180);
        strategyNameField.setStyle(LIGHT_FIELD);

        HBox row = new HBox(8, typeLabel, strategyTypeBox,
                            nameLabel, strategyNameField);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Node buildDescriptionSection() {
        Label prompt = new Label("Describe the strategy in plain language:");
        prompt.setStyle("-fx-text-fill: #1E1E1E; -fx-font-size: 12px;");

        descriptionArea = new TextArea();
        descriptionArea.setPromptText(
            "Example: buy when the 12 ema crosses above the 26 ema, "
          + "stop loss 50 pips, take profit 100 pips, maximum 3 trades");
        descriptionArea.setWrapText(true);
        descriptionArea.setPrefRowCount(8);
        descriptionArea.setStyle(LIGHT_FIELD
            + "-fx-font-size: 13px;");

        VBox box = new VBox(4, prompt, descriptionArea);
        // This area is what a person actually works in - give it the height.
        VBox.setVgrow(descriptionArea, Priority.ALWAYS);
        VBox.setVgrow(box, Priority.ALWAYS);
        return box;
    }

    private Node buildActionRow() {
        generateBtn = new Button("Generate Code");
        // Makes Generate the default button of its scene, so the scene's default action runs
        // generate().
        generateBtn.setDefaultButton(true);
        generateBtn.setStyle(
            "-fx-background-color: #2E9E4F;"
          + "-fx-text-fill: white;"
          + "-fx-font-weight: bold;"
          + "-fx-padding: 6 18 6 18;"
          + "-fx-background-radius: 3;");
        generateBtn.setOnAction(e -> generate());

        templatesBtn = new Button("Templates");
        styleSecondary(templatesBtn);
        templatesBtn.setOnAction(e -> showTemplates());

        clearBtn = new Button("Clear");
        styleSecondary(clearBtn);
        clearBtn.setOnAction(e -> clear());

        busyIndicator = new ProgressIndicator();
        busyIndicator.setPrefSize(18, 18);
        // Hidden until setBusy(true) shows it for the length of a generation run.
        busyIndicator.setVisible(false);

        // The growing spacer pushes Copy and Insert to the right edge of the row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        insertBtn = new Button("Insert into Editor");
        styleSecondary(insertBtn);
        // Insert and Copy start disabled and are enabled only by present() after a run whose code
        // compiled.
        insertBtn.setDisable(true);
        insertBtn.setOnAction(e -> insertVerifiedCode());

        copyBtn = new Button("Copy");
        styleSecondary(copyBtn);
        copyBtn.setDisable(true);
        copyBtn.setOnAction(e -> copyOutput());

        HBox row = new HBox(8, generateBtn, templatesBtn, clearBtn,
            busyIndicator, spacer, copyBtn, insertBtn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Node buildStatusBar() {
        statusLabel = new Label("Starting...");
        statusLabel.setStyle("-fx-text-fill: #505050; -fx-font-size: 11px;");
        return statusLabel;
    }

    private void styleSecondary(Button b) {
        b.setStyle(
            "-fx-background-color: #F0F0F0;"
          + "-fx-text-fill: #1E1E1E;"
          + "-fx-border-color: #C0C0C0;"
          + "-fx-border-radius: 3;"
          + "-fx-background-radius: 3;"
          + "-fx-padding: 6 14 6 14;");
    }

    // ------------------------------------------------------------------
    //  Generation
    // ------------------------------------------------------------------

    private void generate() {
        // Null only when the engine failed to start.
        if (generator == null) {
            setStatus("Strategy builder unavailable", true);
            return;
        }

        String description = descriptionArea.getText();
        // Whitespace-only text is treated as empty and no worker is started.
        if (description == null || description.trim().isEmpty()) {
            setStatus("Describe the strategy first", true);
            descriptionArea.requestFocus();
            return;
        }

        // Everything is reset before the worker starts, so code from an earlier run cannot be
        // inserted or copied while this run is in progress or after it fails.
        setBusy(true);
        clearOutput();
        verifiedSource = null;
        insertBtn.setDisable(true);
        copyBtn.setDisable(true);

        // Control values are read here on the FX thread; the worker gets only these plain strings.
        final String typeChoice = strategyTypeBox.getValue();
        final String name = sanitiseName(strategyNameField.getText());

        // call() runs off the FX thread, so runPipeline must not touch controls directly; any
        // output it produces goes through runOnFx.
        Task<Outcome> task = new Task<Outcome>() {
            @Override
            protected Outcome call() {
                return runPipeline(description, typeChoice, name);
            }
        };

        // Task success and failure handlers run on the FX thread, so present() can update controls
        // directly.
        task.setOnSucceeded(e -> {
            setBusy(false);
            present(task.getValue());
        });

        // On failure verifiedSource stays null and Insert and Copy stay disabled; a null exception
        // message is printed as "null".
        task.setOnFailed(e -> {
            setBusy(false);
            Throwable ex = task.getException();
            setStatus("Generation failed", true);
            appendOutput("Unexpected error during generation:");
            appendOutput(ex == null ? "unknown" : String.valueOf(ex.getMessage()));
        });

        Thread worker = new Thread(task, "bsl-strategy-generator");
        // A daemon thread does not keep the JVM running if the application exits while a run is in
        // progress.
        worker.setDaemon(true);
        worker.start();
    }

    /** Parse the description, generate code, then verify it compiles. */
    private Outcome runPipeline(String description, String typeChoice, String name) {
        // Outcome starts with compiled false and an empty error list, which is what present() sees
        // when verify is skipped.
        Outcome out = new Outcome();

        out.intent = parser.parse(description);
        // The cleaned name from the name field overrides whatever name the intent parser set.
        out.intent.strategyName = name;

        // The dropdown picks the target type.
        if (typeChoice != null) {
            // Matching is by prefix of the dropdown text; when typeChoice is null, the type chosen
            // by the intent parser is kept.
            if (typeChoice.startsWith("Custom Indicator")) {
                out.intent.strategyType = "indicator";
            } else if (typeChoice.startsWith("Script")) {
                out.intent.strategyType = "script";
            } else {
                out.intent.strategyType = "expert";
            }
        }

        out.result = generator.generate(out.intent);

        // Verification runs only on a successful result with source; otherwise present() reports
        // result.errors and never reads compiled.
        if (out.result.success && out.result.source != null) {
            // For the default name the file name passed to the parser is "MyStrategy.bsl".
            verify(out, out.result.source, name + ".bsl");
        }
        return out;
    }

    /**
     * Run the lexer and parser over the generated source.
     *
     * <p>A generated file that will not parse is never offered for
     * insertion; its errors are reported instead.</p>
     */
    private void verify(Outcome out, String source, String fileName) {
        // Each failure path returns early with compiled false, so compiled becomes true only after
        // both lexing and parsing report no errors.
        try {
            BSLLexer lexer = new BSLLexer(source);
            List tokens = lexer.tokenize();
            // The token count is recorded even when the lexer reports errors.
            out.tokenCount = tokens.size();

            // Parsing is skipped when lexing failed; all lexer errors are listed as "line L,
            // column C: message".
            if (lexer.hasErrors()) {
                for (BSLLexer.LexerError e : lexer.getErrors()) {
                    out.compileErrors.add("line " + e.getLine()
                        + ", column " + e.getColumn()
                        + ": " + e.getMessage());
                }
                out.compiled = false;
                return;
            }

            // This local parser is the BSL syntax parser and hides the field of the same name,
            // which is the intent parser.
            BSLParser parser = new BSLParser(tokens, fileName);
            BSLASTNodes.ProgramNode program = parser.parse();

            if (parser.hasErrors()) {
                for (BSLParser.ParserError e : parser.getErrors()) {
                    out.compileErrors.add("line " + e.getLine()
                        + ", column " + e.getColumn()
                        + ": " + e.getMessage());
                }
                out.compiled = false;
                return;
            }

            // Counts the top-level declarations of the parsed program for the report.
            out.declarationCount = program.getDeclarations().size();
            out.compiled = true;

        } catch (RuntimeException e) {
            // An exception during verification becomes one compile error, so the Task still
            // succeeds and present() reports the code as withheld.
            out.compiled = false;
            out.compileErrors.add("verification threw: " + e.getMessage());
        }
    }

    /**
     * Runs on the FX thread from the success handler and writes the report in this order:
     * understood intent, unresolved terms, clarifications, warnings, then either the generation
     * errors or the verification result.
     */
    private void present(Outcome out) {
        BSLIntentParser.StrategyIntent intent = out.intent;
        BSLStrategyGenerator.GenerationResult result = out.result;

        // ------ What was understood -------------------------------
        appendOutput("What the description was understood to mean");
        appendOutput(divider());
        // Each indicator is shown as "function as variableName", separated by commas.
        if (intent.indicators.isEmpty()) {
            appendOutput("   Indicators : none recognised");
        } else {
            StringBuilder sb = new StringBuilder("   Indicators : ");
            for (int i = 0; i < intent.indicators.size(); i++) {
                BSLIntentParser.IndicatorUse u = intent.indicators.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(u.function).append(" as ").append(u.variableName);
            }
            appendOutput(sb.toString());
        }
        appendOutput("   Direction  : " + describeDirection(intent));
        // Long and short counts are added together, so two long entry conditions and one short
        // give "3 entry".
        appendOutput("   Conditions : "
            + (intent.longEntry.size() + intent.shortEntry.size()) + " entry, "
            + (intent.longExit.size() + intent.shortExit.size()) + " exit");

        // Only the parameter names are listed, in the iteration order of the parameters map.
        if (!intent.parameters.isEmpty()) {
            appendOutput("   Parameters : "
                + String.join(", ", intent.parameters.keySet()));
        }
        if (!result.blocksUsed.isEmpty()) {
            appendOutput("   Blocks     : "
                + String.join(", ", result.blocksUsed));
        }

        // ------ What was not understood ---------------------------
        if (!intent.unresolvedTerms.isEmpty()) {
            appendOutput("");
            appendOutput("Not understood");
            appendOutput(divider());
            appendOutput("   " + String.join(", ", intent.unresolvedTerms));
            appendOutput("   These parts were ignored. Rephrase them if they matter.");
        }

        // ------ What needs asking ---------------------------------
        if (!intent.clarifications.isEmpty()) {
            appendOutput("");
            appendOutput("Worth confirming");
            appendOutput(divider());
            for (String q : intent.clarifications) {
                appendOutput("   " + q);
            }
        }

        // ------ Warnings ------------------------------------------
        if (!result.warnings.isEmpty()) {
            appendOutput("");
            appendOutput("Warnings");
            appendOutput(divider());
            for (String w : result.warnings) {
                appendOutput("   " + w);
            }
        }

        // ------ Verification result -------------------------------
        if (!result.success || result.source == null) {
            // Returns before the verification section, so verifiedSource stays null and Insert and
            // Copy stay disabled.
            appendOutput("");
            appendOutput("No code was produced");
            appendOutput(divider());
            for (String e : result.errors) {
                appendOutput("   " + e);
            }
            setStatus("Generation failed - see the report above", true);
            return;
        }

        appendOutput("");
        appendOutput("Verification");
        appendOutput(divider());

        // Code that failed to lex or parse is reported but never stored in verifiedSource or sent
        // to the editor.
        if (!out.compiled) {
            appendOutput("   The generated code did not compile, so it was not inserted.");
            appendOutput("");
            for (String e : out.compileErrors) {
                appendOutput("   " + e);
            }
            appendOutput("");
            appendOutput("   This is a fault in the generator, not in your description.");
            appendOutput("   Please report it with the text you entered.");
            setStatus("Verification failed - code withheld", true);
            return;
        }

        appendOutput("   Compiled successfully");
        appendOutput("   Tokens       : " + out.tokenCount);
        appendOutput("   Declarations : " + out.declarationCount);
        // Counts lines of the generated source, not of the report.
        appendOutput("   Lines        : " + countLines(result.source));

        // ------ Hand it to the editor, not into the panel ---------
        verifiedSource = result.source;
        // verifiedSource is set only here, after the compile check passed, which keeps Insert and
        // Copy tied to verified code.
        insertBtn.setDisable(false);
        copyBtn.setDisable(false);

        // The verified code is sent to the editor callback at once; Insert can send the same text
        // again later.
        if (onInsertCode != null) {
            onInsertCode.accept(result.source);
            appendOutput("");
            appendOutput("   Opened in a new editor tab above.");
            setStatus("Generated and opened in the editor", false);
        } else {
            // No target - fall back to showing it here.
            appendOutput("");
            appendOutput("Generated code");
            appendOutput(divider());
            appendOutput(result.source);
            setStatus("Ready", false);
        }
    }

    /**
     * Both flags give "buy and sell"; neither gives "none recognised".
     */
    private String describeDirection(BSLIntentParser.StrategyIntent i) {
        if (i.wantsLong && i.wantsShort) {
            return "buy and sell";
        }
        if (i.wantsLong) {
            return "buy only";
        }
        if (i.wantsShort) {
            return "sell only";
        }
        return "none recognised";
    }

    private String divider() {
        return "----------------------------------------------------------------";
    }

    /**
     * split with limit -1 keeps trailing empty parts, so "a\nb\n" counts as 3 lines and "a" as 1.
     */
    private int countLines(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        return s.split("\n", -1).length;
    }

    // ------------------------------------------------------------------
    //  Actions on the verified result
    // ------------------------------------------------------------------

    /**
     * Re-send the code that passed verification.
     *
     * <p>This is not a raw read of the output report - the report also holds
     * diagnostics that are not part of the program.</p>
     */
    private void insertVerifiedCode() {
        // Normally unreachable through the button, which stays disabled while verifiedSource is
        // null.
        if (verifiedSource == null) {
            setStatus("There is no verified code to insert", true);
            return;
        }
        // With no editor callback nothing is inserted and the status is left unchanged.
        if (onInsertCode != null) {
            onInsertCode.accept(verifiedSource);
            setStatus("Inserted into the editor", false);
        }
    }

    /**
     * Copies verifiedSource, never the report, so diagnostics do not end up on the clipboard.
     */
    private void copyOutput() {
        String code = verifiedSource;
        if (code == null || code.isEmpty()) {
            setStatus("Nothing to copy yet", true);
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(code);
        Clipboard.getSystemClipboard().setContent(content);
        setStatus("Copied to clipboard", false);
    }

    /**
     * Resets the panel to its state before any run; only the status depends on whether the engine
     * started.
     */
    private void clear() {
        descriptionArea.clear();
        clearOutput();
        verifiedSource = null;
        insertBtn.setDisable(true);
        copyBtn.setDisable(true);
        // When the engine failed to start, the status is shown in the error style instead of
        // "Cleared".
        setStatus(generator != null ? "Cleared" : "Strategy builder unavailable",
                  generator == null);
        descriptionArea.requestFocus();
    }

    // ------------------------------------------------------------------
    //  Templates
    // ------------------------------------------------------------------

    private void showTemplates() {
        // A new menu is built on every click, so the template list is fixed by this code.
        ContextMenu menu = new ContextMenu();

        addTemplate(menu, "Moving average crossover",
            "buy when the 12 ema crosses above the 26 ema, "
          + "sell when the 12 ema crosses below the 26 ema, "
          + "stop loss 50 pips, take profit 100 pips, maximum 3 trades");

        addTemplate(menu, "RSI reversal",
            "buy when rsi period 14 is oversold, "
          + "sell when rsi is overbought, "
          + "stop loss 40 pips, take profit 80 pips, one trade per bar");

        addTemplate(menu, "Trend with filters",
            "buy when the moving average is rising and adx is above 25, "
          + "risk percent 1, trailing stop 30 pips, "
          + "max spread 20, trading hours 8 to 17");

        addTemplate(menu, "Stochastic with money management",
            "buy when stochastic is oversold, sell when stochastic is overbought, "
          + "risk percent 2, break even 20 pips, trailing stop 25 pips");

        addTemplate(menu, "Bollinger reversion",
            "buy when price is below the lower bollinger band, "
          + "sell when price is above the upper band, "
          + "stop loss 60 pips, take profit 60 pips");

        // The separator divides the English templates from the Arabic ones.
        menu.getItems().add(new SeparatorMenuItem());

        // Arabic descriptions go to the same intent parser as the English ones; only the menu
        // label differs in language.
        addTemplate(menu, "Arabic - moving average crossover",
            "اشتري لما المتوسط المتحرك يقطع لاعلى مع وقف خسارة 50 نقطة وجني ارباح 100 نقطة");

        addTemplate(menu, "Arabic - RSI reversal",
            "افتح شراء لما مؤشر القوة النسبية تشبع بيعي وبيع لما تشبع شرائي مع وقف متحرك 30 نقطة");

        // Opens the menu directly below the Templates button.
        menu.show(templatesBtn, Side.BOTTOM, 0, 0);
    }

    /**
     * Picking a template replaces the whole description, but does not run generation.
     */
    private void addTemplate(ContextMenu menu, String label, String text) {
        MenuItem item = new MenuItem(label);
        item.setOnAction(e -> {
            descriptionArea.setText(text);
            descriptionArea.requestFocus();
            // The caret goes to the end of the loaded text so typing appends to the template.
            descriptionArea.positionCaret(text.length());
            setStatus("Template loaded - press Generate Code", false);
        });
        menu.getItems().add(item);
    }

    // ------------------------------------------------------------------
    //  Public API
    // ------------------------------------------------------------------

    /** Put the caret in the description box. */
    public void focus() {
        descriptionArea.requestFocus();
    }

    /**
     * List the functions and inputs found in the code.
     *
     * <p>A structural listing, not an interpretation.</p>
     */
    public void explainCode(String code) {
        // The report is cleared before the empty check, so an empty selection leaves only the
        // prompt message.
        clearOutput();
        if (code == null || code.trim().isEmpty()) {
            appendOutput("Select some code first.");
            setStatus("Nothing selected", true);
            return;
        }

        appendOutput("Structure of the selected code");
        appendOutput(divider());
        appendOutput("   Lines : " + countLines(code));

        List<String> inputs = new ArrayList<String>();
        List<String> functions = new ArrayList<String>();
        List<String> indicators = new ArrayList<String>();
        List<String> orderCalls = new ArrayList<String>();

        // Each check below looks at one trimmed line at a time, so a construct spread over several
        // lines is not detected.
        String[] lines = code.split("\n");
        for (String line : lines) {
            String t = line.trim();
            // Only lines that begin with "input " or "extern " count as inputs, including the
            // trailing space.
            if (t.startsWith("input ") || t.startsWith("extern ")) {
                inputs.add(t);
            }
            // A line that contains more than one of these names is still counted once.
            if (t.contains("OrderSend") || t.contains("OrderClose")
                    || t.contains("OrderModify")) {
                orderCalls.add(t);
            }
            // Each name is matched with its opening parenthesis, so "iMACD(" does not count as
            // "iMA"; each indicator is listed once however often it appears.
            for (String f : new String[] {"iMA", "iRSI", "iMACD", "iBands",
                    "iStochastic", "iATR", "iADX", "iCCI", "iSAR",
                    "iWPR", "iMomentum", "iIchimoku"}) {
                if (t.contains(f + "(") && !indicators.contains(f)) {
                    indicators.add(f);
                }
            }
            // The line must start with one of these return types, so "double Calc(int x) {"
            // matches but "static int f()" does not.
            if (t.matches("^(void|int|double|bool|string|datetime)\\s+\\w+\\s*\\(.*")) {
                functions.add(t);
            }
        }

        // Inputs and functions get counts plus full listings; indicators are named and order calls
        // are only counted.
        appendOutput("   Inputs      : " + inputs.size());
        appendOutput("   Functions   : " + functions.size());
        appendOutput("   Indicators  : "
            + (indicators.isEmpty() ? "none" : String.join(", ", indicators)));
        appendOutput("   Order calls : " + orderCalls.size());

        if (!inputs.isEmpty()) {
            appendOutput("");
            appendOutput("Input parameters");
            appendOutput(divider());
            for (String s : inputs) {
                appendOutput("   " + s);
            }
        }
        if (!functions.isEmpty()) {
            appendOutput("");
            appendOutput("Functions");
            appendOutput(divider());
            for (String s : functions) {
                appendOutput("   " + s);
            }
        }

        setStatus("Structure listed", false);
    }

    /**
     * <p>Checks <em>mechanical</em> faults - things that are wrong however
     * the strategy is written. It does not judge profitability.</p>
     */
    public void optimizeCode(String code) {
        // The report is cleared first, so an empty file leaves just this message.
        clearOutput();
        if (code == null || code.trim().isEmpty()) {
            appendOutput("Open a file first.");
            setStatus("Nothing to check", true);
            return;
        }

        appendOutput("Checks");
        appendOutput(divider());

        List<String> issues = new ArrayList<String>();
        String[] lines = code.split("\n");

        // These flags are plain substring tests over the whole text, so a name in a comment or
        // string also counts as present.
        boolean hasLastError = code.contains("GetLastError");
        boolean hasMagicNumber = code.contains("OrderMagicNumber");
        boolean hasSymbol = code.contains("OrderSymbol");
        boolean hasNormalize = code.contains("NormalizeDouble");
        boolean hasDigits = code.contains("MODE_DIGITS");
        boolean hasClose = code.contains("OrderClose");

        // The loop check needs "for(int x=0;" and "OrdersTotal()" on the same line and OrderClose
        // anywhere in the file: "for(int i=0;i<OrdersTotal();i++)" is flagged, while a loop
        // counting down from OrdersTotal()-1 is not.
        for (int i = 0; i < lines.length; i++) {
            String t = lines[i].trim();

            // Iterating the order pool upward while closing orders skips trades.
            if (t.matches(".*for\\s*\\(\\s*int\\s+\\w+\\s*=\\s*0\\s*;"
                        + ".*OrdersTotal\\(\\).*") && hasClose) {
                issues.add("line " + (i + 1)
                    + ": a forward loop over orders can skip entries when "
                    + "trades are closed inside it. Count downward instead.");
            }

            // Flagged per OrderSend line only when "Slippage" appears nowhere in the code; one
            // occurrence anywhere silences it for every line.
            if (t.contains("OrderSend")
                    && !t.contains("Slippage")
                    && !code.contains("Slippage")) {
                issues.add("line " + (i + 1)
                    + ": OrderSend without a slippage input can be "
                    + "rejected on fast markets.");
            }
        }

        // The remaining checks each add at most one file-wide issue, after the per-line issues.
        if (!hasLastError && code.contains("OrderSend")) {
            issues.add("Order results are never checked with GetLastError, "
                + "so failures pass unnoticed.");
        }
        if (code.contains("OrdersTotal") && !hasMagicNumber) {
            issues.add("Open orders are not filtered by magic number, so "
                + "this code can act on trades belonging to another robot.");
        }
        if (code.contains("OrdersTotal") && !hasSymbol) {
            issues.add("Open orders are not filtered by symbol, so this "
                + "code can act on trades on another chart.");
        }
        if (code.contains("OrderSend") && !hasNormalize) {
            issues.add("Prices are not passed through NormalizeDouble, "
                + "which some brokers reject.");
        }
        // Any occurrence of the substring "Point" triggers this check, unless MODE_DIGITS also
        // appears.
        if (code.contains("Point") && !hasDigits) {
            issues.add("Pip distances use Point without checking the digit "
                + "count, so 5 and 3 digit symbols will be off by ten times.");
        }

        // With no issues the fixed "No issues found" line is printed, and the status below uses
        // the normal style.
        if (issues.isEmpty()) {
            appendOutput("   No issues found by these checks.");
        } else {
            for (String s : issues) {
                appendOutput("   " + s);
            }
        }

        appendOutput("");
        appendOutput("   These are mechanical checks. They do not assess "
            + "whether the strategy is profitable.");

        // The status shows the issue count, e.g. "2 issue(s) found", in the error style whenever
        // at least one issue was added.
        setStatus(issues.isEmpty() ? "No issues found"
                                   : issues.size() + " issue(s) found",
                  !issues.isEmpty());
    }

    // ------------------------------------------------------------------
    //  Plumbing
    // ------------------------------------------------------------------

    private void appendOutput(String s) {
        // Lines are sent one at a time and in call order; calls from the worker thread are queued
        // on the FX thread.
        runOnFx(() -> {
            if (onReportLine != null) {
                onReportLine.accept(s);
            } else {
                // Fallback for the one-argument constructor, where no report callback exists.
                System.out.println("[Strategy Builder] " + s);
            }
        });
    }

    private void clearOutput() {
        // Queued like appendOutput, so a clear from the worker still lands before any later
        // appended lines.
        runOnFx(() -> {
            if (onReportClear != null) {
                onReportClear.run();
            }
        });
    }

    /**
     * Both text and style are replaced each time, so the error style never carries over to the
     * next status.
     */
    private void setStatus(String text, boolean error) {
        runOnFx(() -> {
            statusLabel.setText(text);
            statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: "
                + (error ? "#B00020" : "#505050") + ";");
        });
    }

    private void setBusy(boolean busy) {
        runOnFx(() -> {
            busyIndicator.setVisible(busy);
            // Generate stays disabled after a run ends when the engine never started.
            generateBtn.setDisable(busy || generator == null);
            templatesBtn.setDisable(busy);
            clearBtn.setDisable(busy);
        });
    }

    /**
     * Runs at once on the FX thread and otherwise queues with Platform.runLater, so calls from the
     * FX thread happen in place and in order.
     */
    private void runOnFx(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }

    /**
     * Keeps only ASCII letters, digits and underscores: " 2nd-Try! " becomes "2ndTry", then
     * "S2ndTry" because it starts with a digit.
     */
    private String sanitiseName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "GeneratedStrategy";
        }
        String clean = name.trim().replaceAll("[^A-Za-z0-9_]", "");
        // Input made only of removed characters, such as "!!!", falls back to the same default as
        // empty input.
        if (clean.isEmpty()) {
            return "GeneratedStrategy";
        }
        // An identifier may not start with a digit.
        if (Character.isDigit(clean.charAt(0))) {
            clean = "S" + clean;
        }
        return clean;
    }

    /** Everything a single generation run produced. */
    private static class Outcome {
        BSLIntentParser.StrategyIntent intent;
        BSLStrategyGenerator.GenerationResult result;
        /**
         * Filled only by verify; stays empty when verification is skipped or passes.
         */
        List<String> compileErrors = new ArrayList<String>();
        /**
         * Default false; true only after verify found no lexer or parser errors.
         */
        boolean compiled;
        int tokenCount;
        int declarationCount;
    }
}
