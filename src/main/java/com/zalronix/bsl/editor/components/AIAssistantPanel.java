/*
 * Builds a JavaFX panel that turns a plain-language trading description into generated source,
 * checks that source with the language's own lexer and parser, and offers it for insertion or
 * copying only after that check passes. The constructor builds the widgets first and then loads
 * IntentParser and StrategyGenerator; if loading throws a RuntimeException, generation stays
 * disabled. Pressing Generate reads the inputs on the FX thread, runs runPipeline (parse, choose
 * template, generate, verify) on a daemon worker, and hands the resulting Outcome to present on
 * the FX thread, which writes the report and sets verifiedSource. Report and status writes go
 * through runOnFx, so they can be issued from either thread. The public explainCode and
 * optimizeCode scan supplied source line by line with substring and regex tests and report counts
 * and pattern findings.
 */
package com.zalronix.bsl.editor.components;

import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Parser;
import com.zalronix.bsl.ast.SyntaxTree;
import com.zalronix.bsl.codegen.IntentParser;
import com.zalronix.bsl.codegen.StrategyGenerator;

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
 * Local strategy generation panel.
 *
 * <p>Every operation in this class runs in-process against bundled JSON
 * resources.
 *
 * <p>Output and status updates are routed to the JavaFX application thread,
 * so they may be requested from any thread.
 */
public class AIAssistantPanel extends VBox {

  private static final String MONO_FONT
      = "-fx-font-family: 'Consolas', 'Monaco', monospace;";

  /**
   * Inline style shared by the name field and the description area, so both get a white background
   * and grey border whatever the surrounding stylesheet says; each property ends in a semicolon
   * because callers append further properties to it.
   */
  private static final String LIGHT_FIELD = "-fx-control-inner-background: #FFFFFF;"
      + "-fx-background-color: #FFFFFF;"
      + "-fx-text-fill: #1E1E1E;"
      + "-fx-highlight-fill: #B5D5FF;"
      + "-fx-highlight-text-fill: #1E1E1E;"
      + "-fx-border-color: #C0C0C0;"
      + "-fx-border-radius: 3;"
      + "-fx-background-radius: 3;";

  /**
   * Receives verified source; when null, present prints the code into the report instead of
   * handing it off.
   */
  private final Consumer<String> onInsertCode;

  /**
   * When null, appendOutput prints each report line to standard output with a "[Strategy Builder]"
   * prefix.
   */
  private final Consumer<String> onReportLine;

  /**
   * When null, clearOutput has no effect.
   */
  private final Runnable onReportClear;

  /**
   * Assigned by initializeUI; initializeEngine and every handler assume these already exist.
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
   * Both stay null when loading fails; generate, clear and setBusy test generator for null to
   * decide whether generation is possible.
   */
  private IntentParser parser;
  private StrategyGenerator generator;
  private String engineError;

  /** The most recent code that passed verification, ready for insertion. */
  private String verifiedSource;

  /**
   * No report callbacks: report lines go to standard output and clearing the report does nothing.
   */
  public AIAssistantPanel(Consumer<String> onInsertCode) {
    this(onInsertCode, null, null);
  }

  /**
   * @param onInsertCode receives the generated source that passed
   *                     verification. When it is null the source is written
   *                     to the output area instead.
   * @param onReportLine receives each line the panel reports, and is
   *                     responsible for putting it on screen. When it is null
   *                     the lines go to standard output.
   * @param onReportClear clears the report area.
   */
  public AIAssistantPanel(Consumer<String> onInsertCode,
                          Consumer<String> onReportLine,
                          Runnable onReportClear) {
    this.onInsertCode = onInsertCode;
    this.onReportLine = onReportLine;
    this.onReportClear = onReportClear;
    // initializeUI must run first, because the engine's failure path disables generateBtn and
    // writes statusLabel, both created by the UI build.
    initializeUI();
    initializeEngine();
  }

  /**
   * Loads the generator. Failure here disables generation rather than
   * throwing.
   */
  private void initializeEngine() {
    try {
      // The generator is constructed with this parser instance, so the parser must be built first;
      // if either constructor throws, both are left unusable for generation.
      parser = new IntentParser();
      generator = new StrategyGenerator(parser);
      // Replaces the "Starting..." text set in buildStatusBar.
      setStatus("Ready - " + parser.getTermCount() + " terms loaded", false);
    } catch (RuntimeException e) {
      // The message may be null; String.valueOf below prints "null" rather than throwing inside
      // the handler.
      engineError = e.getMessage();
      // setBusy also keeps this button disabled later, because it checks generator == null.
      generateBtn.setDisable(true);
      setStatus("Strategy builder unavailable: " + engineError, true);
      appendOutput("The strategy builder could not start.");
      appendOutput("");
      appendOutput(String.valueOf(e.getMessage()));
      appendOutput("");
      // Lists the resource paths so the user can see what the builder looks for.
      appendOutput("Expected resources on the classpath:");
      appendOutput("   /bsl/bsl-intent-lexicon.json");
      appendOutput("   /bsl/bsl-block-library.json");
      appendOutput("   /bsl/bsl-language-spec.json");
    }
  }

  // ------------------------------------------------------------------
  // UI construction
  // ------------------------------------------------------------------

  private void initializeUI() {
    setPadding(new Insets(10));
    setSpacing(8);
    setStyle("-fx-background-color: #ffffff;");

    // Children are stacked top to bottom in this order.
    getChildren().addAll(
        buildHeader(),
        buildConfigRow(),
        buildDescriptionSection(),
        buildActionRow(),
        buildStatusBar());

    setMinHeight(200);
  }

  private Node buildHeader() {
    Label title = new Label("Strategy Builder");
    title.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #1E1E1E;");

    Label badge = new Label("Runs entirely on this machine");
    badge.setStyle("-fx-font-size: 11px; -fx-text-fill: #707070;");

    HBox header = new HBox(10, title, badge);
    header.setAlignment(Pos.CENTER_LEFT);
    return header;
  }

  private Node buildConfigRow() {
    Label typeLabel = new Label("Type:");
    typeLabel.setStyle("-fx-text-fill: #1E1E1E;");

    strategyTypeBox = new ComboBox<>();
    // runPipeline maps these labels to templates by prefix, so renaming an item changes which
    // template is chosen.
    strategyTypeBox.getItems().addAll("Robot", "Custom Indicator", "Script");
    // The default "Robot" maps to the "expert" template.
    strategyTypeBox.setValue("Robot");
    strategyTypeBox.setPrefWidth(200);
    strategyTypeBox.setStyle("-fx-background-color: #FFFFFF;"
        + "-fx-border-color: #C0C0C0;"
        + "-fx-border-radius: 3;"
        + "-fx-background-radius: 3;");

    Label nameLabel = new Label("Name:");
    nameLabel.setStyle("-fx-text-fill: #1E1E1E;");

    // sanitiseName normalises whatever is typed here before it is used.
    strategyNameField = new TextField("MyStrategy");
    strategyNameField.setPrefWidth(180);
    strategyNameField.setStyle(LIGHT_FIELD);

    HBox row = new HBox(8, typeLabel, strategyTypeBox, nameLabel, strategyNameField);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  private Node buildDescriptionSection() {
    Label label = new Label("Describe the strategy in plain language:");
    label.setStyle("-fx-text-fill: #1E1E1E; -fx-font-size: 12px;");

    descriptionArea = new TextArea();
    descriptionArea.setPromptText(
        "Example: buy when the 12 ema crosses above the 26 ema, stop loss 50 pips, "
            + "take profit 100 pips, maximum 3 trades");
    descriptionArea.setWrapText(true);
    descriptionArea.setPrefRowCount(8);
    descriptionArea.setStyle(LIGHT_FIELD
        + "-fx-font-size: 13px;");

    VBox section = new VBox(4, label, descriptionArea);
    // Both the area and its section grow vertically, so extra panel height goes to the text area.
    VBox.setVgrow(descriptionArea, Priority.ALWAYS);
    VBox.setVgrow(section, Priority.ALWAYS);
    return section;
  }

  private Node buildActionRow() {
    generateBtn = new Button("Generate Code");
    // Marked as the default button, so Enter fires it wherever the focused control does not
    // consume the key.
    generateBtn.setDefaultButton(true);
    generateBtn.getStyleClass().add("bs-btn-primary");
    generateBtn.setOnAction(e -> generate());

    templatesBtn = new Button("Templates");
    styleSecondary(templatesBtn);
    templatesBtn.setOnAction(e -> showTemplates());

    clearBtn = new Button("Clear");
    styleSecondary(clearBtn);
    clearBtn.setOnAction(e -> clear());

    busyIndicator = new ProgressIndicator();
    busyIndicator.setPrefSize(18, 18);
    // Hidden until setBusy(true).
    busyIndicator.setVisible(false);

    // The growing spacer pushes Copy and Insert to the right edge of the row.
    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    insertBtn = new Button("Insert into Editor");
    styleSecondary(insertBtn);
    // Insert and Copy start disabled; present enables them only after verification passes, and
    // generate and clear disable them again.
    insertBtn.setDisable(true);
    insertBtn.setOnAction(e -> insertVerifiedCode());

    copyBtn = new Button("Copy");
    styleSecondary(copyBtn);
    copyBtn.setDisable(true);
    copyBtn.setOnAction(e -> copyOutput());

    HBox row = new HBox(8, generateBtn, templatesBtn, clearBtn, busyIndicator,
        spacer, copyBtn, insertBtn);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  private Node buildStatusBar() {
    // initializeEngine overwrites this during construction.
    statusLabel = new Label("Starting...");
    statusLabel.setStyle("-fx-text-fill: #505050; -fx-font-size: 11px;");
    return statusLabel;
  }

  private void styleSecondary(Button b) {
    b.getStyleClass().add("bs-btn-ghost");
  }

  // ------------------------------------------------------------------
  // Generation
  // ------------------------------------------------------------------

  private void generate() {
    // Guards against a failed engine load.
    if (generator == null) {
      setStatus("Strategy builder unavailable", true);
      return;
    }

    // Inputs are read here on the FX thread and captured as final locals, so the worker never
    // touches the controls.
    final String description = descriptionArea.getText();
    if (description == null || description.trim().isEmpty()) {
      setStatus("Describe the strategy first", true);
      descriptionArea.requestFocus();
      return;
    }

    final String typeChoice = strategyTypeBox.getValue();
    // For example "  2nd try!" becomes "2ndtry" and then "S2ndtry".
    final String strategyName = sanitiseName(strategyNameField.getText());

    // Before the worker starts, the buttons are locked, the report cleared and the previous
    // verified source dropped, so a stale result cannot be inserted or copied while a new run is
    // pending or after it fails.
    setBusy(true);
    clearOutput();
    verifiedSource = null;
    insertBtn.setDisable(true);
    copyBtn.setDisable(true);

    // call() runs on the worker thread started below.
    Task<Outcome> task = new Task<>() {
      @Override
      protected Outcome call() {
        return runPipeline(description, typeChoice, strategyName);
      }
    };

    // A JavaFX Task runs its onSucceeded and onFailed handlers on the FX thread, so present may
    // touch controls directly.
    task.setOnSucceeded(e -> {
      setBusy(false);
      present(task.getValue());
    });

    // Any exception from runPipeline lands here; verifiedSource stays null, so Insert and Copy
    // remain disabled.
    task.setOnFailed(e -> {
      setBusy(false);
      Throwable t = task.getException();
      setStatus("Generation failed", true);
      appendOutput("Unexpected error during generation:");
      appendOutput(t == null ? "unknown" : String.valueOf(t.getMessage()));
    });

    // Generation runs on a named daemon thread, off the FX thread.
    Thread worker = new Thread(task, "bsl-strategy-generator");
    // A daemon thread does not keep the JVM alive if the application exits mid-generation.
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Parses, generates, and verifies. Runs off the FX thread.
   */
  private Outcome runPipeline(String description, String typeChoice, String strategyName) {
    // Filled step by step and returned to the FX thread through the task's value.
    Outcome out = new Outcome();

    IntentParser.StrategySpec spec =
        parser.parse(description);
    // The sanitised field value is written onto the spec, replacing whatever parse left in
    // strategyName.
    spec.strategyName = strategyName;

    // The type selector decides the template.
    if (typeChoice != null) {
      if (typeChoice.startsWith("Custom Indicator")) {
        spec.template = "indicator";
      } else if (typeChoice.startsWith("Script")) {
        spec.template = "script";
      } else {
        spec.template = "expert";
      }
    }

    StrategyGenerator.GenerationResult result =
        generator.generate(spec);

    out.intent = spec;
    out.result = result;

    // Verification runs only when the generator reports success with non-null code; otherwise
    // compiled stays false, compileErrors stays empty, and present takes the "No code was
    // produced" branch.
    if (result.success && result.code != null) {
      // The file name handed to the parser is the sanitised name plus ".bsl", e.g.
      // "MyStrategy.bsl".
      verify(out, result.code, strategyName + ".bsl");
    }

    return out;
  }

  /**
   * Runs the generated source through the lexer and parser. This is the
   * gate that decides whether the code may be offered for insertion.
   */
  private void verify(Outcome out, String source, String file) {
    // The catch around the whole check turns a crash in the lexer or parser into a failed
    // verification instead of failing the task.
    try {
      Lexer lexer = new Lexer(source);
      java.util.List tokens = lexer.tokenize();
      // The token count is recorded even when lexing reports errors.
      out.tokenCount = tokens.size();

      // Parsing is skipped when lexing failed, so only lexer errors are reported in that case.
      if (lexer.hasErrors()) {
        for (Lexer.LexError err : lexer.getErrors()) {
          out.compileErrors.add(
              "line " + err.getLine() + ", column " + err.getColumn()
                  + ": " + err.getMessage());
        }
        out.compiled = false;
        return;
      }

      // This local Parser shadows the IntentParser field named parser inside this method.
      Parser parser = new Parser(tokens, file);
      SyntaxTree.TranslationUnit unit = parser.parseTranslationUnit();

      if (parser.hasErrors()) {
        for (Parser.ParseError err : parser.getErrors()) {
          out.compileErrors.add(
              "line " + err.getLine() + ", column " + err.getColumn()
                  + ": " + err.getMessage());
        }
        out.compiled = false;
        return;
      }

      // Set only when both lexing and parsing finished without errors.
      out.declarationCount = unit.getDeclarations().size();
      out.compiled = true;
    } catch (RuntimeException e) {
      out.compiled = false;
      out.compileErrors.add("verification threw: " + e.getMessage());
    }
  }

  /**
   * Renders and gates the outcome. This is the only path that enables the
   * insert button, and it enables the button only on success.
   */
  private void present(Outcome o) {
    IntentParser.StrategySpec spec = o.intent;
    StrategyGenerator.GenerationResult result =
        o.result;

    // Report sections are appended in a fixed order: interpretation, unresolved terms,
    // clarifications, warnings, then verification or errors.
    appendOutput("What the description was understood to mean");
    appendOutput(divider());

    if (spec.indicators.isEmpty()) {
      appendOutput("   Indicators : none recognised");
    } else {
      StringBuilder sb = new StringBuilder("   Indicators : ");
      // The separator is added only before entries after the first, giving "a as x, b as y".
      for (int i = 0; i < spec.indicators.size(); i++) {
        IntentParser.Indicator ind = spec.indicators.get(i);
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(ind.function).append(" as ").append(ind.variableName);
      }
      appendOutput(sb.toString());
    }

    appendOutput("   Direction  : " + describeDirection(spec));
    // Long and short conditions are summed into one entry count and one exit count.
    appendOutput("   Conditions : "
        + (spec.entryLongConditions.size() + spec.entryShortConditions.size())
        + " entry, "
        + (spec.exitLongConditions.size() + spec.exitShortConditions.size())
        + " exit");

    if (!spec.parameters.isEmpty()) {
      appendOutput("   Parameters : " + String.join(", ", spec.parameters.keySet()));
    }

    if (!result.usedBlockIds.isEmpty()) {
      appendOutput("   Blocks     : " + String.join(", ", result.usedBlockIds));
    }

    // Each following section is written only when its list is non-empty.
    if (!spec.unresolvedTerms.isEmpty()) {
      appendOutput("");
      appendOutput("Not understood");
      appendOutput(divider());
      appendOutput("   " + String.join(", ", spec.unresolvedTerms));
      appendOutput("   These parts were ignored. Rephrase them if they matter.");
    }

    if (!spec.clarifications.isEmpty()) {
      appendOutput("");
      appendOutput("Worth confirming");
      appendOutput(divider());
      for (String c : spec.clarifications) {
        appendOutput("   " + c);
      }
    }

    if (!result.warnings.isEmpty()) {
      appendOutput("");
      appendOutput("Warnings");
      appendOutput(divider());
      for (String w : result.warnings) {
        appendOutput("   " + w);
      }
    }

    // The only branch that can set verifiedSource and enable Insert and Copy.
    if (result.success && result.code != null) {
      appendOutput("");
      appendOutput("Verification");
      appendOutput(divider());

      // Returning here before verifiedSource is set keeps Insert and Copy disabled and keeps the
      // code from reaching onInsertCode.
      if (!o.compiled) {
        appendOutput("   The generated code did not compile, so it was not inserted.");
        appendOutput("");
        for (String e : o.compileErrors) {
          appendOutput("   " + e);
        }
        appendOutput("");
        appendOutput("   This is a fault in the generator, not in your description.");
        appendOutput("   Please report it with the text you entered.");
        setStatus("Verification failed - code withheld", true);
        return;
      }

      appendOutput("   Compiled successfully");
      appendOutput("   Tokens       : " + o.tokenCount);
      appendOutput("   Declarations : " + o.declarationCount);
      appendOutput("   Lines        : " + countLines(result.code));

      // Set before the buttons are enabled so their handlers find it.
      verifiedSource = result.code;
      insertBtn.setDisable(false);
      copyBtn.setDisable(false);

      // With a callback, the source is delivered right away; the Insert button can resend the same
      // source later.
      if (onInsertCode != null) {
        // Hand the source to the caller, which opens it in the editor.
        onInsertCode.accept(result.code);
        appendOutput("");
        appendOutput("   Opened in a new editor tab above.");
        setStatus("Generated and opened in the editor", false);
      } else {
        appendOutput("");
        appendOutput("Generated code");
        appendOutput(divider());
        // Without a callback, the full code goes into the report.
        appendOutput(result.code);
        setStatus("Ready", false);
      }
      return;
    }

    // Reached when the generator reported failure or returned null code; lists the generator's own
    // errors.
    appendOutput("");
    appendOutput("No code was produced");
    appendOutput(divider());
    for (String e : result.errors) {
      appendOutput("   " + e);
    }
    setStatus("Generation failed - see the report above", true);
  }

  private String describeDirection(IntentParser.StrategySpec spec) {
    // Neither flag set gives "none recognised".
    if (spec.buyEnabled && spec.sellEnabled) {
      return "buy and sell";
    }
    if (spec.buyEnabled) {
      return "buy only";
    }
    if (spec.sellEnabled) {
      return "sell only";
    }
    return "none recognised";
  }

  private String divider() {
    return "----------------------------------------------------------------";
  }

  private int countLines(String s) {
    if (s == null || s.isEmpty()) {
      return 0;
    }
    // The -1 limit keeps trailing empty pieces, so "a\nb\n" counts 3 lines; null or empty input
    // gives 0.
    return s.split("\n", -1).length;
  }

  // ------------------------------------------------------------------
  // Output actions
  // ------------------------------------------------------------------

  private void insertVerifiedCode() {
    // Null after a generation starts, after clear, and when verification failed.
    if (verifiedSource == null) {
      setStatus("There is no verified code to insert", true);
      return;
    }
    // Without a callback, this method does nothing past the null check.
    if (onInsertCode != null) {
      onInsertCode.accept(verifiedSource);
      setStatus("Inserted into the editor", false);
    }
  }

  private void copyOutput() {
    // Empty source is treated the same as none.
    if (verifiedSource == null || verifiedSource.isEmpty()) {
      setStatus("Nothing to copy yet", true);
      return;
    }
    ClipboardContent content = new ClipboardContent();
    content.putString(verifiedSource);
    // Runs in a button handler, so it is already on the FX thread that the system clipboard
    // requires.
    Clipboard.getSystemClipboard().setContent(content);
    setStatus("Copied to clipboard", false);
  }

  private void clear() {
    descriptionArea.clear();
    clearOutput();
    verifiedSource = null;
    insertBtn.setDisable(true);
    copyBtn.setDisable(true);
    // The status is shown as an error only when the engine failed to load.
    setStatus(generator != null ? "Cleared" : "Strategy builder unavailable",
        generator == null);
    descriptionArea.requestFocus();
  }

  private void showTemplates() {
    // A fresh menu is built on each click, with English templates above the separator and Arabic
    // ones below.
    ContextMenu menu = new ContextMenu();

    addTemplate(menu, "Moving average crossover",
        "buy when the 12 ema crosses above the 26 ema, sell when the 12 ema crosses "
            + "below the 26 ema, stop loss 50 pips, take profit 100 pips, maximum 3 trades");

    addTemplate(menu, "RSI reversal",
        "buy when rsi period 14 is oversold, sell when rsi is overbought, "
            + "stop loss 40 pips, take profit 80 pips, one trade per bar");

    addTemplate(menu, "Trend with filters",
        "buy when the moving average is rising and adx is above 25, "
            + "risk percent 1, trailing stop 30 pips, max spread 20, trading hours 8 to 17");

    addTemplate(menu, "Stochastic with money management",
        "buy when stochastic is oversold, sell when stochastic is overbought, "
            + "risk percent 2, break even 20 pips, trailing stop 25 pips");

    addTemplate(menu, "Bollinger reversion",
        "buy when price is below the lower bollinger band, sell when price is "
            + "above the upper band, stop loss 60 pips, take profit 60 pips");

    menu.getItems().add(new SeparatorMenuItem());

    addTemplate(menu, "Arabic - moving average crossover",
        "\u0627\u0634\u062a\u0631\u064a \u0644\u0645\u0627 \u0627\u0644\u0645\u062a\u0648\u0633\u0637 \u0627\u0644\u0645\u062a\u062d\u0631\u0643 "
            + "\u064a\u0642\u0637\u0639 \u0644\u0627\u0639\u0644\u0649 \u0645\u0639 \u0648\u0642\u0641 \u062e\u0633\u0627\u0631\u0629 "
            + "50 \u0646\u0642\u0637\u0629 \u0648\u062c\u0646\u064a \u0627\u0631\u0628\u0627\u062d 100 \u0646\u0642\u0637\u0629");

    addTemplate(menu, "Arabic - RSI reversal",
        "\u0627\u0641\u062a\u062d \u0634\u0631\u0627\u0621 \u0644\u0645\u0627 \u0645\u0624\u0634\u0631 \u0627\u0644\u0642\u0648\u0629 "
            + "\u0627\u0644\u0646\u0633\u0628\u064a\u0629 \u062a\u0634\u0628\u0639 \u0628\u064a\u0639\u064a \u0648\u0628\u064a\u0639 "
            + "\u0644\u0645\u0627 \u062a\u0634\u0628\u0639 \u0634\u0631\u0627\u0626\u064a \u0645\u0639 \u0648\u0642\u0641 \u0645\u062a\u062d\u0631\u0643 30 \u0646\u0642\u0637\u0629");

    // Shown just below the Templates button.
    menu.show(templatesBtn, Side.BOTTOM, 0, 0);
  }

  private void addTemplate(ContextMenu menu, String label, String text) {
    MenuItem item = new MenuItem(label);
    // Picking a template replaces the description and puts the caret at its end; it does not start
    // generation.
    item.setOnAction(e -> {
      descriptionArea.setText(text);
      descriptionArea.requestFocus();
      descriptionArea.positionCaret(text.length());
      setStatus("Template loaded - press Generate Code", false);
    });
    menu.getItems().add(item);
  }

  /** Brings keyboard focus to the description field. */
  public void focus() {
    descriptionArea.requestFocus();
  }

  // ------------------------------------------------------------------
  // Public entry points
  // ------------------------------------------------------------------

  /**
   * Summarises the supplied source locally. This performs a structural read,
   * not a semantic one.
   */
  public void explainCode(String code) {
    // The report is cleared even when the input turns out to be empty.
    clearOutput();

    if (code == null || code.trim().isEmpty()) {
      appendOutput("Select some code first.");
      setStatus("Nothing selected", true);
      return;
    }

    appendOutput("Structure of the selected code");
    appendOutput(divider());
    appendOutput("   Lines : " + countLines(code));

    java.util.List<String> inputs = new java.util.ArrayList<>();
    java.util.List<String> functions = new java.util.ArrayList<>();
    java.util.List<String> indicators = new java.util.ArrayList<>();
    java.util.List<String> orderCalls = new java.util.ArrayList<>();

    // Splits on "\n" only; a trailing "\r" on each line is removed by trim.
    for (String line : code.split("\n")) {
      String t = line.trim();
      // A trimmed line starting with "input " or "extern " counts as an input declaration.
      if (t.startsWith("input ") || t.startsWith("extern ")) {
        inputs.add(t);
      }
      if (t.contains("OrderSend") || t.contains("OrderClose") || t.contains("OrderModify")) {
        orderCalls.add(t);
      }
      // Each name is recorded once, in first-seen order; the match needs the name directly
      // followed by "(", so "iMACD(" does not also count as "iMA".
      for (String ind : new String[]{"iMA", "iRSI", "iMACD", "iBands", "iStochastic",
          "iATR", "iADX", "iCCI", "iSAR", "iWPR", "iMomentum", "iIchimoku"}) {
        if (t.contains(ind + "(") && !indicators.contains(ind)) {
          indicators.add(ind);
        }
      }
      // Matches a line that starts with one of these types, a name and "(", such as "int
      // OnInit()"; "double x = f(" does not match because "=" sits between the name and the
      // parenthesis.
      if (t.matches("^(void|int|double|bool|string|datetime)\\s+\\w+\\s*\\(.*")) {
        functions.add(t);
      }
    }

    appendOutput("   Inputs      : " + inputs.size());
    appendOutput("   Functions   : " + functions.size());
    appendOutput("   Indicators  : " + (indicators.isEmpty() ? "none" : String.join(", ", indicators)));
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
   * Runs mechanical checks against the supplied source. These are pattern
   * checks, not a safety or profitability assessment.
   */
  public void optimizeCode(String code) {
    clearOutput();

    if (code == null || code.trim().isEmpty()) {
      appendOutput("Open a file first.");
      setStatus("Nothing to check", true);
      return;
    }

    appendOutput("Checks");
    appendOutput(divider());

    java.util.List<String> issues = new java.util.ArrayList<>();
    String[] lines = code.split("\n");

    // These flags test the whole file, not single lines.
    boolean hasErrorHandling = code.contains("GetLastError");
    boolean hasMagicFilter = code.contains("OrderMagicNumber");
    boolean hasSymbolFilter = code.contains("OrderSymbol");
    boolean hasNormalize = code.contains("NormalizeDouble");

    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();

      // Matches a trimmed line such as "for(int i=0;i<OrdersTotal();i++)", and flags it only if
      // "OrderClose" appears anywhere in the code.
      if (line.matches(".*for\\s*\\(\\s*int\\s+\\w+\\s*=\\s*0\\s*;.*OrdersTotal\\(\\).*")
          && code.contains("OrderClose")) {
        issues.add("line " + (i + 1) + ": a forward loop over orders can skip entries "
            + "when trades are closed inside it. Count downward instead.");
      }
      // If "Slippage" appears anywhere in the code, no OrderSend line is flagged.
      if (line.contains("OrderSend") && !line.contains("Slippage")
          && !code.contains("Slippage")) {
        issues.add("line " + (i + 1) + ": OrderSend without a slippage input can be "
            + "rejected on fast markets.");
      }
    }

    // File-level checks, each added at most once.
    if (!hasErrorHandling && code.contains("OrderSend")) {
      issues.add("Order results are never checked with GetLastError, so failures pass unnoticed.");
    }
    if (code.contains("OrdersTotal") && !hasMagicFilter) {
      issues.add("Open orders are not filtered by magic number, so this code can act on trades belonging to another robot.");
    }
    if (code.contains("OrdersTotal") && !hasSymbolFilter) {
      issues.add("Open orders are not filtered by symbol, so this code can act on trades on another chart.");
    }
    if (code.contains("OrderSend") && !hasNormalize) {
      issues.add("Prices are not passed through NormalizeDouble, which some brokers reject.");
    }
    // Triggers on any occurrence of the substring "Point" when "MODE_DIGITS" appears nowhere in
    // the code.
    if (code.contains("Point") && !code.contains("MODE_DIGITS")) {
      issues.add("Pip distances use Point without checking the digit count, so 5 and 3 digit symbols will be off by ten times.");
    }

    if (issues.isEmpty()) {
      appendOutput("   No issues found by these checks.");
    } else {
      for (String i : issues) {
        appendOutput("   " + i);
      }
    }

    appendOutput("");
    appendOutput("   These are mechanical checks. They do not assess whether the "
        + "strategy is profitable.");

    // The status is shown as an error whenever at least one issue was found.
    setStatus(issues.isEmpty() ? "No issues found" :
        issues.size() + " issue(s) found", !issues.isEmpty());
  }

  // ------------------------------------------------------------------
  // Output and status
  // ------------------------------------------------------------------

  private void appendOutput(String line) {
    // Each line is routed through runOnFx, so the worker thread and the FX thread can both report.
    runOnFx(() -> {
      if (onReportLine != null) {
        onReportLine.accept(line);
      } else {
        // No report area attached: fall back to standard output.
        System.out.println("[Strategy Builder] " + line);
      }
    });
  }

  private void clearOutput() {
    runOnFx(() -> {
      if (onReportClear != null) {
        onReportClear.run();
      }
    });
  }

  private void setStatus(String text, boolean error) {
    runOnFx(() -> {
      // The whole style is replaced, so the font size is restated along with the colour.
      statusLabel.setText(text);
      statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: "
          + (error ? "#B00020" : "#505050") + ";");
    });
  }

  private void setBusy(boolean busy) {
    runOnFx(() -> {
      busyIndicator.setVisible(busy);
      // Stays disabled after busy ends when the engine never loaded.
      generateBtn.setDisable(busy || generator == null);
      templatesBtn.setDisable(busy);
      clearBtn.setDisable(busy);
    });
  }

  private void runOnFx(Runnable r) {
    // On the FX thread the action runs immediately, keeping its order with the surrounding code;
    // from other threads Platform.runLater queues it, and queued actions run in submission order.
    if (Platform.isFxApplicationThread()) {
      r.run();
    } else {
      Platform.runLater(r);
    }
  }

  /**
   * Reduces a strategy name to letters, digits and underscores, prefixing
   * "S" when it would start with a digit.
   */
  private String sanitiseName(String raw) {
    if (raw == null || raw.trim().isEmpty()) {
      return "GeneratedStrategy";
    }
    // For example "My Strategy-2" becomes "MyStrategy2", while "###" becomes empty and falls back
    // to "GeneratedStrategy".
    String s = raw.trim().replaceAll("[^A-Za-z0-9_]", "");
    if (s.isEmpty()) {
      return "GeneratedStrategy";
    }
    if (Character.isDigit(s.charAt(0))) {
      s = "S" + s;
    }
    return s;
  }

  // ------------------------------------------------------------------
  // Value object passed from the worker to the FX thread
  // ------------------------------------------------------------------

  private static class Outcome {
    /**
     * Filled by runPipeline on the worker and read only by present on the FX thread.
     */
    IntentParser.StrategySpec intent;
    StrategyGenerator.GenerationResult result;
    /**
     * Initialised non-null so present can loop over it even when verification never ran.
     */
    java.util.List<String> compileErrors = new java.util.ArrayList<>();
    /**
     * Defaults to false, so an outcome that skipped verification counts as not compiled.
     */
    boolean compiled;
    int tokenCount;
    int declarationCount;
  }
}
