/*
 * Builds one code editor tab: a TextArea with a line-number gutter beside it, plus undo/redo, find
 * and replace, breakpoints and zoom. Every text change passes through one listener that redraws
 * the gutter, recomputes the modified flag against the last saved text, and records an undo
 * snapshot; text set by the class itself is bracketed by suppressUndoCapture so it is not
 * recorded. The gutter is a separate ScrollPane kept in step by copying the code area's internal
 * vertical scrollbar position as a fraction. That scrollbar exists only once the TextArea skin is
 * built, so binding is retried on skin change and after later layout passes. Undo and redo store
 * whole-text snapshots, not diffs.
 */
package com.zalronix.bsl.editor.components;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Only the center region is used, holding an HBox with the gutter on the left and the code area
 * taking the remaining width.
 */
public class EditorTab extends BorderPane {

    /**
     * Word lists for the edited language; each is joined into a regex alternation below.
     */
    private static final String[] KEYWORDS = {
            "void", "bool", "char", "uchar", "short", "ushort", "int", "uint",
            "long", "ulong", "float", "double", "string", "datetime", "color",
            "const", "static", "input", "sinput", "extern",
            "if", "else", "switch", "case", "default", "for", "while", "do",
            "break", "continue", "return", "class", "struct", "enum",
            "public", "private", "protected", "virtual", "override",
            "new", "delete", "this", "operator",
            "true", "false", "NULL", "sizeof"
    };

    private static final String[] FUNCTIONS = {
            "OrderSend", "OrderClose", "OrderModify", "OrderDelete", "OrderSelect",
            "OrdersTotal", "OrdersHistoryTotal", "OrderTicket", "OrderSymbol",
            "OrderType", "OrderLots", "OrderOpenPrice", "OrderClosePrice",
            "OrderStopLoss", "OrderTakeProfit", "OrderProfit",
            "iMA", "iRSI", "iMACD", "iStochastic", "iBands", "iATR",
            "Print", "Alert", "Comment", "GetLastError", "ResetLastError",
            "Symbol", "Period", "Ask", "Bid", "Point", "Digits",
            "Bars", "Open", "High", "Low", "Close", "Volume", "Time",
            "AccountBalance", "AccountEquity", "AccountFreeMargin",
            "MathAbs", "MathSqrt", "MathPow", "MathRound", "NormalizeDouble",
            "StringLen", "StringSubstr", "StringFind", "StringConcatenate",
            "ArraySize", "ArrayResize", "ArrayMaximum", "ArrayMinimum",
            "TimeCurrent", "TimeYear", "TimeMonth", "TimeDay"
    };

    private static final String[] PREPROCESSOR = {
            "#property", "#include", "#define", "#undef", "#ifdef", "#ifndef",
            "#else", "#endif", "#import", "#resource"
    };

    private static final String[] CONSTANTS = {
            "OP_BUY", "OP_SELL", "OP_BUYLIMIT", "OP_SELLLIMIT", "OP_BUYSTOP", "OP_SELLSTOP",
            "MODE_SMA", "MODE_EMA", "MODE_SMMA", "MODE_LWMA",
            "PRICE_CLOSE", "PRICE_OPEN", "PRICE_HIGH", "PRICE_LOW",
            "SELECT_BY_POS", "SELECT_BY_TICKET",
            "MODE_TRADES", "MODE_HISTORY",
            "EMPTY", "EMPTY_VALUE", "CLR_NONE",
            "WHOLE_ARRAY"
    };

    /**
     * Word-boundary anchors stop partial matches, so "int" matches in "int x" but not inside
     * "print".
     */
    private static final Pattern KEYWORD_PATTERN = Pattern.compile(
            "\\b(" + String.join("|", KEYWORDS) + ")\\b");
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
            "\\b(" + String.join("|", FUNCTIONS) + ")\\b");
    /**
     * No leading word boundary here, because '#' is not a word character and a boundary before it
     * would fail at the start of a line; each '#' is escaped after joining.
     */
    private static final Pattern PREPROCESSOR_PATTERN = Pattern.compile(
            "(" + String.join("|", PREPROCESSOR).replace("#", "\\#") + ")");
    private static final Pattern CONSTANT_PATTERN = Pattern.compile(
            "\\b(" + String.join("|", CONSTANTS) + ")\\b");
    /**
     * A backslash consumes the character after it, so an escaped quote inside the literal does not
     * end the match.
     */
    private static final Pattern STRING_PATTERN = Pattern.compile(
            "\"([^\"\\\\]|\\\\.)*\"");
    private static final Pattern CHAR_PATTERN = Pattern.compile(
            "'([^'\\\\]|\\\\.)*'");
    private static final Pattern COMMENT_SINGLE_PATTERN = Pattern.compile(
            "//[^\n]*");
    /**
     * Matches a block comment across lines: a run of non-star characters, then star runs not
     * followed by a slash, ending at the first star-slash.
     */
    private static final Pattern COMMENT_MULTI_PATTERN = Pattern.compile(
            "/\\*[^*]*\\*+(?:[^/*][^*]*\\*+)*/", Pattern.DOTALL);
    /**
     * Matches integers, decimals with an optional exponent such as 1.5e-3, or hex such as 0x1F.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "\\b(\\d+\\.?\\d*([eE][+-]?\\d+)?|0x[0-9a-fA-F]+)\\b");

    private String fileName;
    private File file;
    /**
     * Stored and returned as given; nothing in this class reads it.
     */
    private Object fileType;
    private TextArea codeArea;
    private TextFlow lineNumbers;
    private ScrollPane lineNumbersScroll;
    /**
     * True once the line-number gutter is bound to the TextArea's internal
     * vertical scrollbar, so the gutter follows the code area's scrolling.
     */
    private boolean gutterBound = false;
    /**
     * True while the text differs from lastContent, the baseline taken at load or at
     * setModified(false).
     */
    private BooleanProperty modified = new SimpleBooleanProperty(false);
    /**
     * One-based line numbers, drawn in red in the gutter.
     */
    private Set<Integer> breakpoints = new HashSet<>();
    /**
     * Pixel size shared by the code area CSS and the gutter text; the zoom methods keep it between
     * 8 and 32.
     */
    private double fontSize = 13.0;
    private Runnable onCaretPositionChanged;

    /**
     * Each undo entry is the full text as it was before an edit; the redo stack holds texts
     * displaced by undo.
     */
    private Stack<String> undoStack = new Stack<>();
    private Stack<String> redoStack = new Stack<>();
    private String lastContent = "";
    /**
     * Set while this class calls setText itself, so the text listener does not record that change.
     */
    private boolean suppressUndoCapture = false;

    /** Rapid keystrokes are coalesced into a single undo step. */
    private long lastEditTime = 0;
    private static final long UNDO_COALESCE_MS = 600;
    /**
     * Once the undo stack exceeds 400 snapshots, the oldest is dropped.
     */
    private static final int UNDO_LIMIT = 400;

    /** Top padding of the line-number gutter. */
    private static final double GUTTER_TOP_INSET = 5;

    /** Line-number gutter palette. */
    private static final String GUTTER_STYLE =
        "-fx-background-color: #E8E8E8;" +
        "-fx-font-family: 'Consolas', 'Monaco', monospace;";

    /**
     * setContent runs before setupListeners, so the initial text neither marks the tab modified
     * nor enters the undo stack; lastContent then takes the same text as the baseline.
     */
    public EditorTab(String fileName, String content, File file) {
        this.fileName = fileName;
        this.file = file;
        this.initializeUI();
        this.setContent(content);
        this.lastContent = content;
        this.setupListeners();
    }

    private void initializeUI() {
        lineNumbers = new TextFlow();
        lineNumbers.setStyle(GUTTER_STYLE);
        lineNumbers.setLineSpacing(0);

        // Both bars are hidden because the gutter is scrolled only by syncGutter.
        lineNumbersScroll = new ScrollPane(lineNumbers);
        lineNumbersScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        lineNumbersScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        lineNumbersScroll.setFitToWidth(true);
        // 56 px is the minimum width; updateLineNumbers widens the gutter for larger line counts.
        lineNumbersScroll.setMinWidth(56);
        lineNumbersScroll.setPrefWidth(56);
        lineNumbersScroll.setPannable(false);
        lineNumbersScroll.setStyle(
            "-fx-background: #E8E8E8;" +
            "-fx-background-color: #E8E8E8;" +
            "-fx-border-color: transparent #C8C8C8 transparent transparent;" +
            "-fx-border-width: 0 1 0 0;");

        codeArea = new TextArea();
        codeArea.setWrapText(false);
        applyCodeAreaStyle();

        HBox content = new HBox(lineNumbersScroll, codeArea);
        HBox.setHgrow(codeArea, Priority.ALWAYS);
        setCenter(content);

        // Bind the gutter to the TextArea's internal vertical scrollbar once
        // the skin (and its scrollbars) exist.
        codeArea.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            if (newSkin != null) {
                // Deferred so the new skin's scrollbars are in the scene graph before lookupAll
                // runs.
                Platform.runLater(this::bindGutterToCodeArea);
            }
        });
        // Also tried directly in case the skin is already present; gutterBound makes repeated
        // calls return at once.
        Platform.runLater(this::bindGutterToCodeArea);
    }

    /** Find the internal vertical scrollbar of the TextArea and drive the gutter from it. */
    private void bindGutterToCodeArea() {
        if (gutterBound) {
            return;
        }
        ScrollBar vBar = findVerticalScrollBar(codeArea);
        if (vBar == null) {
            return; // skin not ready yet – retried on skin change
        }
        // Listening to max as well recomputes the fraction when the scroll range changes without
        // the value moving.
        vBar.valueProperty().addListener((obs, oldV, newV) -> syncGutter(vBar));
        vBar.maxProperty().addListener((obs, oldV, newV) -> syncGutter(vBar));
        syncGutter(vBar);
        gutterBound = true;
    }

    /**
     * Maps the code scrollbar's position to a 0..1 fraction and applies it as the gutter's vvalue,
     * whose default range is 0 to 1; min 0, max 200 and value 50 give 0.25. A zero or negative
     * range gives 0, avoiding a division by zero.
     */
    private void syncGutter(ScrollBar vBar) {
        double range = vBar.getMax() - vBar.getMin();
        double fraction = range <= 0 ? 0 : (vBar.getValue() - vBar.getMin()) / range;
        lineNumbersScroll.setVvalue(fraction);
    }

    /**
     * lookupAll searches the node and its descendants by style class; the first vertical bar is
     * returned, or null before the skin is built.
     */
    private ScrollBar findVerticalScrollBar(Region skinRoot) {
        for (Node node : skinRoot.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar bar && bar.getOrientation() == Orientation.VERTICAL) {
                return bar;
            }
        }
        return null;
    }

    /**
     * The font size is part of this inline style, so each zoom rebuilds the whole string.
     */
    private void applyCodeAreaStyle() {
        codeArea.setStyle(
            "-fx-font-family: 'Consolas', 'Monaco', 'Courier New', monospace;" +
            "-fx-font-size: " + fontSize + "px;" +
            "-fx-background-color: #FFFFFF;" +
            "-fx-control-inner-background: #FFFFFF;" +
            "-fx-text-fill: #000000;" +
            "-fx-highlight-fill: #B3D9FF;" +
            "-fx-highlight-text-fill: #000000;" +
            "-fx-border-color: transparent;" +
            "-fx-focus-color: transparent;" +
            "-fx-faint-focus-color: transparent;");
    }

    private void setupListeners() {
        // Because modified is compared with the baseline and not simply set, typing and then
        // deleting back to the saved text clears the flag.
        codeArea.textProperty().addListener((obs, oldVal, newVal) -> {
            updateLineNumbers();
            modified.set(!newVal.equals(lastContent));
            captureUndoState(oldVal, newVal);
        });

        codeArea.caretPositionProperty().addListener((obs, oldPos, newPos) -> {
            if (onCaretPositionChanged != null) {
                onCaretPositionChanged.run();
            }
        });

        // A filter rather than a handler, so Enter and Tab are seen before the TextArea's own
        // handling and can be consumed.
        codeArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            handleKeyPress(event);
        });
    }

    /**
     * Record undo steps for every text change that is not suppressed,
     * including programmatic edits.  Consecutive rapid single-character
     * edits are coalesced into a single step.
     */
    private void captureUndoState(String oldVal, String newVal) {
        // A null old value or unchanged text records nothing.
        if (suppressUndoCapture || oldVal == null || oldVal.equals(newVal)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Typing 'a' then 'b' 300 ms apart changes the length by one each time, so only the text
        // before 'a' is kept and one undo removes both. Because lastEditTime is refreshed on every
        // change, keystrokes each under 600 ms apart form one step however long the run lasts, and
        // the first edit on an empty stack is never merged.
        boolean sameBatch = !undoStack.isEmpty()
                && (now - lastEditTime) < UNDO_COALESCE_MS
                && Math.abs(newVal.length() - oldVal.length()) <= 1;
        lastEditTime = now;
        if (sameBatch) {
            return; // coalesce with previous step already holding the pre-state
        }
        if (!undoStack.isEmpty() && undoStack.peek().equals(oldVal)) {
            return; // previous step already covers this transition
        }
        undoStack.push(oldVal);
        // Stack extends Vector, so remove(0) drops the bottom entry, which is the oldest snapshot.
        if (undoStack.size() > UNDO_LIMIT) {
            undoStack.remove(0);
        }
        // Any newly recorded edit discards the redo history.
        redoStack.clear();
    }

    private void handleKeyPress(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            // The selection start is used so that a selected range is replaced by the new line.
            int caretPos = codeArea.getSelection().getStart();
            String text = codeArea.getText();
            // Searching from caretPos - 1 finds the newline before the caret; on the first line,
            // or at caret 0, it returns -1, making lineStart 0.
            int lineStart = text.lastIndexOf('\n', caretPos - 1) + 1;
            String currentLine = text.substring(lineStart, caretPos);

            StringBuilder indent = new StringBuilder();
            // Copies the leading spaces and tabs of the text before the caret, stopping at the
            // first other character.
            for (char c : currentLine.toCharArray()) {
                if (c == ' ' || c == '\t') {
                    indent.append(c);
                } else {
                    break;
                }
            }

            // After "  if (x) {" the new line gets the two copied spaces plus four more.
            if (currentLine.trim().endsWith("{")) {
                indent.append("    ");
            }

            // Consumed so the TextArea does not insert its own newline as well; the replacement
            // still fires the text listener and is recorded for undo.
            event.consume();
            codeArea.replaceSelection("\n" + indent.toString());
        }

        if (event.getCode() == KeyCode.OPEN_BRACKET && !event.isShiftDown()) {
        }

        // Inserts four spaces in place of a tab character, and the consumed event keeps focus in
        // the code area.
        if (event.getCode() == KeyCode.TAB) {
            event.consume();
            codeArea.replaceSelection("    ");
        }
    }

    private void updateLineNumbers() {
        lineNumbers.getChildren().clear();
        String text = codeArea.getText();
        int lineCount = text.isEmpty() ? 1 : text.split("\n", -1).length;

        // Same font size as the code area so each number lines up with its row.
        Font lineFont = Font.font("Consolas", fontSize);
        // At least three digits so numbers right-align in a steady column; 1500 lines give width
        // 4.
        int width = Math.max(3, String.valueOf(lineCount).length());

        lineNumbers.setPadding(new Insets(GUTTER_TOP_INSET, 8, 0, 4));

        for (int i = 1; i <= lineCount; i++) {
            Text lineNumber = new Text(String.format("%" + width + "d", i));
            lineNumber.setFont(lineFont);

            if (breakpoints.contains(i)) {
                lineNumber.setFill(Color.RED);
            } else {
                lineNumber.setFill(Color.web("#808080"));
            }

            lineNumbers.getChildren().add(lineNumber);

            // Newline nodes between numbers put each on its own row; none follows the last, so no
            // empty row is added.
            if (i < lineCount) {
                Text newline = new Text("\n");
                newline.setFont(lineFont);
                lineNumbers.getChildren().add(newline);
            }
        }

        // Keep the fixed gutter wide enough for the widest line number.
        double gutterWidth = Math.max(56, width * fontSize * 0.62 + 20);
        lineNumbersScroll.setMinWidth(gutterWidth);
        lineNumbersScroll.setPrefWidth(gutterWidth);
        lineNumbersScroll.setMaxWidth(gutterWidth);
    }

    public String getContent() {
        return codeArea.getText();
    }

    /**
     * Both stacks are cleared and merging reset, so a load cannot be undone back to earlier text;
     * null becomes empty text. The text listener still runs here, so modified is recomputed
     * against the existing baseline, and setModified(false) makes the new text the baseline.
     */
    public void setContent(String content) {
        suppressUndoCapture = true;
        try {
            codeArea.setText(content != null ? content : "");
        } finally {
            suppressUndoCapture = false;
        }
        undoStack.clear();
        redoStack.clear();
        lastEditTime = 0;
        updateLineNumbers();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
        // The tab name follows the file name; a null file throws here.
        this.fileName = file.getName();
    }

    public boolean isModified() {
        return modified.get();
    }

    /**
     * False also takes the current text as the baseline for later comparisons; true leaves the
     * baseline unchanged.
     */
    public void setModified(boolean modified) {
        this.modified.set(modified);
        if (!modified) {
            this.lastContent = codeArea.getText();
        }
    }

    public BooleanProperty modifiedProperty() {
        return modified;
    }

    public Object getFileType() {
        return fileType;
    }

    public void setFileType(Object fileType) {
        this.fileType = fileType;
    }

    public int getCurrentLine() {
        String text = codeArea.getText();
        int caretPos = codeArea.getCaretPosition();
        int line = 1;
        for (int i = 0; i < caretPos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * One-based column: on the first line lastIndexOf returns -1, so caret 3 gives column 4, and a
     * caret right after a newline gives 1.
     */
    public int getCurrentColumn() {
        String text = codeArea.getText();
        int caretPos = codeArea.getCaretPosition();
        int lineStart = text.lastIndexOf('\n', caretPos - 1);
        return caretPos - lineStart;
    }

    public void goToLine(int line, int column) {
        String text = codeArea.getText();
        String[] lines = text.split("\n", -1);

        // Clamps to 1..line count, so 0 goes to the first line and a too-large value to the last.
        int targetLine = Math.max(1, Math.min(line, lines.length));
        int position = 0;

        // Each earlier line adds its length plus one for its newline.
        for (int i = 0; i < targetLine - 1; i++) {
            position += lines[i].length() + 1;
        }

        // Columns are one-based and capped at the line length, so a too-large column lands at line
        // end; column 0 or less becomes 0 on the next line.
        int targetColumn = Math.min(column - 1, lines[targetLine - 1].length());
        position += Math.max(0, targetColumn);
        position = Math.max(0, Math.min(position, text.length()));

        codeArea.positionCaret(position);
        codeArea.requestFocus();

        // Scroll after the next layout pass, keeping the gutter aligned too
        // via the scrollbar binding.
        final int totalLines = lines.length;
        Platform.runLater(() -> {
            ScrollBar vBar = findVerticalScrollBar(codeArea);
            if (vBar != null && totalLines > 1) {
                double fraction = (targetLine - 1) / (double) (totalLines - 1);
                vBar.setValue(vBar.getMin() + fraction * (vBar.getMax() - vBar.getMin()));
            }
        });
    }

    public void setOnCaretPositionChanged(Runnable handler) {
        this.onCaretPositionChanged = handler;
    }

    /**
     * Pops the pre-edit text and pushes the current text onto redo; suppression keeps this setText
     * from being recorded, the caret is clamped to the restored length, and the text listener
     * still updates modified. Resetting lastEditTime makes the next keystroke start a new step.
     */
    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        String current = codeArea.getText();
        String previous = undoStack.pop();
        int caret = Math.min(codeArea.getCaretPosition(), previous.length());
        suppressUndoCapture = true;
        try {
            redoStack.push(current);
            codeArea.setText(previous);
            codeArea.positionCaret(caret);
        } finally {
            suppressUndoCapture = false;
        }
        lastEditTime = 0;
    }

    /**
     * The mirror of undo: the current text goes back onto the undo stack without clearing redo.
     */
    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        String current = codeArea.getText();
        String next = redoStack.pop();
        int caret = Math.min(codeArea.getCaretPosition(), next.length());
        suppressUndoCapture = true;
        try {
            undoStack.push(current);
            codeArea.setText(next);
            codeArea.positionCaret(caret);
        } finally {
            suppressUndoCapture = false;
        }
        lastEditTime = 0;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    /**
     * Cut, paste and delete go through the text listener, so each is recorded for undo.
     */
    public void cut() {
        codeArea.cut();
    }

    public void copy() {
        codeArea.copy();
    }

    public void paste() {
        codeArea.paste();
    }

    public void deleteSelection() {
        codeArea.deleteText(codeArea.getSelection());
    }

    public void selectAll() {
        codeArea.selectAll();
    }

    public String getSelectedText() {
        return codeArea.getSelectedText();
    }

    /**
     * Inserts at the caret and leaves any selected text in place.
     */
    public void insertText(String text) {
        int caretPos = codeArea.getCaretPosition();
        codeArea.insertText(caretPos, text);
    }

    public void showFindDialog() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Find");
        dialog.setHeaderText("Find text:");
        dialog.setContentText("Search:");

        // The search runs only when the dialog is confirmed; cancelling yields an empty Optional.
        dialog.showAndWait().ifPresent(searchText -> {
            findNext(searchText);
        });
    }

    public void showReplaceDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Find and Replace");

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20));

        TextField findField = new TextField();
        TextField replaceField = new TextField();

        grid.add(new Label("Find:"), 0, 0);
        grid.add(findField, 1, 0);
        grid.add(new Label("Replace:"), 0, 1);
        grid.add(replaceField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        ButtonType findBtn = new ButtonType("Find Next");
        ButtonType replaceBtn = new ButtonType("Replace");
        ButtonType replaceAllBtn = new ButtonType("Replace All");
        ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().addAll(findBtn, replaceBtn, replaceAllBtn, cancelBtn);

        // The actions run in the result converter, which executes when a button closes the dialog,
        // so each press performs one action and the dialog then closes.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == findBtn) {
                findNext(findField.getText());
            } else if (buttonType == replaceBtn) {
                replace(findField.getText(), replaceField.getText());
            } else if (buttonType == replaceAllBtn) {
                replaceAll(findField.getText(), replaceField.getText());
            }
            return buttonType;
        });

        dialog.showAndWait();
    }

    private void findNext(String searchText) {
        if (searchText == null || searchText.isEmpty()) {
            return;
        }

        String text = codeArea.getText();
        // The search starts at the caret; selectRange leaves the caret at the match end, so
        // repeated calls step forward.
        int startPos = codeArea.getCaretPosition();
        int foundPos = text.indexOf(searchText, startPos);

        // Wraps to the start of the text when nothing follows the caret.
        if (foundPos == -1) {
            foundPos = text.indexOf(searchText);
        }

        if (foundPos != -1) {
            codeArea.selectRange(foundPos, foundPos + searchText.length());
        }
    }

    /**
     * Replaces only when the selection is exactly the search text, then selects the next match.
     */
    private void replace(String findText, String replaceText) {
        String selectedText = codeArea.getSelectedText();
        if (selectedText != null && selectedText.equals(findText)) {
            codeArea.replaceSelection(replaceText);
        }
        findNext(findText);
    }

    private void replaceAll(String findText, String replaceText) {
        if (findText == null || findText.isEmpty()) {
            return;
        }
        String text = codeArea.getText();
        // Literal, not regex, replacement of every occurrence; the setText is not suppressed, so
        // the text listener records it for undo.
        String newText = text.replace(findText, replaceText);
        codeArea.setText(newText);
    }

    public void toggleBreakpoint() {
        // Toggles the breakpoint on the caret's line and redraws the gutter so its colour changes.
        int line = getCurrentLine();
        if (breakpoints.contains(line)) {
            breakpoints.remove(line);
        } else {
            breakpoints.add(line);
        }
        updateLineNumbers();
    }

    public void clearBreakpoints() {
        breakpoints.clear();
        updateLineNumbers();
    }

    /**
     * Returns the field itself, so a caller's changes show at the next gutter redraw.
     */
    public Set<Integer> getBreakpoints() {
        return breakpoints;
    }

    public void zoomIn() {
        // Steps of 2 px capped at 32; from 13 the sizes run 15, 17 … 31, then 32.
        fontSize = Math.min(fontSize + 2, 32);
        applyFontSize();
    }

    public void zoomOut() {
        // From 13 the sizes run 11, 9, then 8.
        fontSize = Math.max(fontSize - 2, 8);
        applyFontSize();
    }

    public void resetZoom() {
        fontSize = 13;
        applyFontSize();
    }

    private void applyFontSize() {
        applyCodeAreaStyle();
        updateLineNumbers();
        // Font size changed the row height: resync the gutter from the
        // existing scrollbar binding so it keeps tracking value→vvalue correctly.
        Platform.runLater(() -> {
            // Returns at once if already bound, but completes the binding if it never succeeded.
            bindGutterToCodeArea();
            ScrollBar vBar = findVerticalScrollBar(codeArea);
            if (vBar != null) {
                syncGutter(vBar);
            }
        });
    }
}
