/*
 * Turns a limited HTML string into JavaFX nodes for display, or into plain text for other uses.
 * render gives the input to a fresh HtmlBuilder, which scans tags with a regex and collects styled
 * Text and Label nodes in a pending list. Block-level tags flush that list into a TextFlow, and
 * the current block type decides the TextFlow's font and where it is placed. Div boxes, lists and
 * colors each live on their own stack, so closing tags must pair with opening ones for the stacks
 * to unwind as expected. toPlainText shares the comment/head/style stripping and the entity
 * decoding.
 */
package com.zalronix.help;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Converts a small subset of HTML into native JavaFX nodes, using {@link TextFlow},
 * {@link Label}, {@link HBox}, {@link VBox}, and {@link GridPane}.
 */
public final class HtmlRenderer {
    private static final String FONT_UI = "Segoe UI";
    private static final String FONT_CODE = "Consolas";
    private static final Color TEXT_COLOR = Color.web("#16202c");
    private static final Color HEADING_COLOR = Color.web("#0e2a47");
    private static final Color ACCENT_COLOR = Color.web("#1a5fb4");
    /**
     * Group 1 is the optional slash, group 2 the tag name, group 3 the raw attributes. For
     * example, "<td colspan='2'>" gives "", "td" and " colspan='2'". Markup such as "<!doctype"
     * does not match, because a letter or digit must follow "<".
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<(/?)([a-zA-Z0-9]+)([^>]*)>");
    private static final Pattern CLASS_PATTERN = Pattern.compile("class\\s*=\\s*['\"]([^'\"]+)['\"]");
    /**
     * The lookbehind skips "background-color", so in "background-color:#fff; color:red" only "red"
     * is captured.
     */
    private static final Pattern COLOR_PATTERN = Pattern.compile("(?<![\\w-])color\\s*:\\s*([#a-zA-Z0-9]+)");
    /**
     * Quotes are optional and only digits are captured.
     */
    private static final Pattern COLSPAN_PATTERN = Pattern.compile("colspan\\s*=\\s*['\"]?([0-9]+)");

    private HtmlRenderer() {}

    /**
     * A null input renders like an empty string, giving a padded root with no children. Each call
     * uses a new builder, so no state carries over between renders.
     */
    public static VBox render(String html) {
        return new HtmlBuilder().build(html == null ? "" : html);
    }

    public static String toPlainText(String html) {
        if (html == null) return "";
        String s = stripHeadAndStyles(html);
        // Tags become spaces so words on either side of a tag do not run together. Entities are
        // decoded afterwards, so an escaped "&lt;b&gt;" survives as text.
        s = TAG_PATTERN.matcher(s).replaceAll(" ");
        s = decode(s);
        s = s.replaceAll("\\s+", " ").trim();
        return s;
    }

    /**
     * (?is) makes each pattern case-insensitive and lets dot cross newlines. The reluctant .*?
     * removes each block only up to its first closer, and comments go first.
     */
    private static String stripHeadAndStyles(String html) {
        return html
                .replaceAll("(?is)<!--.*?-->", "")
                .replaceAll("(?is)<!doctype[^>]*>", "")
                .replaceAll("(?is)<head>.*?</head>", "")
                .replaceAll("(?is)<style\\b[^>]*>.*?</style>", "");
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
     */
    private static String decode(String s) {
        return s.replace("&nbsp;", "\u00a0")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Bold and italic are counters, so in <b><b>x</b> y</b> the "y" stays bold. kbd and code are
     * plain flags, so the first closing tag switches them off even when nested.
     */
    private static final class StyleState {
        int boldDepth;
        int italicDepth;
        boolean kbdActive;
        boolean codeActive;
        Color color;
    }

    /**
     * itemCount restarts at zero for each new list, so numbering starts at 1 in every ordered
     * list.
     */
    private static final class ListState {
        final boolean ordered;
        int itemCount;
        ListState(boolean ordered) { this.ordered = ordered; }
    }

    /**
     * rowIndex starts at -1 so the first <tr> moves it to row 0. columnCount records the widest
     * row seen, spans included, and is used to size the columns at </table>.
     */
    private static final class TableState {
        final GridPane grid = new GridPane();
        int rowIndex = -1;
        int colIndex = 0;
        int columnCount = 0;
        boolean cellsInRow = false;
    }

    /**
     * Builds one document: all parse state lives in these fields, so an instance is used for a
     * single build call.
     */
    private static final class HtmlBuilder {
        private final VBox root = new VBox(8);
        /**
         * The top of this stack receives finished blocks. root sits at the bottom and is never
         * popped.
         */
        private final Deque<VBox> containerStack = new ArrayDeque<>();
        private final Deque<ListState> listStack = new ArrayDeque<>();
        /**
         * Tags without a usable color push TRANSPARENT as a placeholder, so each closing tag can
         * pop exactly one entry.
         */
        private final Deque<Color> colorStack = new ArrayDeque<>();
        private final StyleState style = new StyleState();

        private List<Node> pendingNodes = new ArrayList<>();
        /**
         * Read at flush time as well as when text is added, so tags that change it flush first;
         * otherwise earlier text would take the new block's layout.
         */
        private String blockType = "p";
        private String bullet;
        private TableState table;
        /**
         * Both are set by the opening th/td and read when its text is added and at its closing
         * tag.
         */
        private boolean headerCell;
        private int colSpan = 1;

        HtmlBuilder() {
            root.setPadding(new Insets(18, 24, 24, 24));
            root.setStyle("-fx-background-color: #ffffff;");
            containerStack.push(root);
        }

        VBox build(String html) {
            // html and body tags are removed as well, before the tag scan starts.
            String cleaned = stripHeadAndStyles(html).replaceAll("(?is)</?(html|body)[^>]*>", "");
            Matcher matcher = TAG_PATTERN.matcher(cleaned);
            int pos = 0;
            while (matcher.find()) {
                // Emits the text between the previous tag's end and this tag's start.
                if (matcher.start() > pos) addText(cleaned.substring(pos, matcher.start()));
                boolean closing = !matcher.group(1).isEmpty();
                String tag = matcher.group(2).toLowerCase();
                String attrs = matcher.group(3);

                // Do not let block tags inside <pre> terminate the preformatted block.
                if ("pre".equals(tag) && !closing) {
                    // The search begins after the opening tag. With no "</pre>" present, the block
                    // runs to the end of the input.
                    int end = cleaned.toLowerCase().indexOf("</pre>", matcher.end());
                    if (end < 0) end = cleaned.length();
                    addPreBlock(cleaned.substring(matcher.end(), end));
                    // 6 is the length of "</pre>"; min clamps pos when end was already the input
                    // length. Resetting the region makes the next find start after the block, and
                    // continue skips the pos update below.
                    pos = Math.min(cleaned.length(), end + 6);
                    matcher.region(pos, cleaned.length());
                    continue;
                }

                handleTag(tag, closing, attrs);
                pos = matcher.end();
            }
            // The final flush makes sure trailing inline text still becomes a block.
            if (pos < cleaned.length()) addText(cleaned.substring(pos));
            flushFlow();
            return root;
        }

        private void handleTag(String tag, boolean closing, String attrs) {
            switch (tag) {
                case "h1", "h2", "p" -> {
                    flushFlow();
                    // A closing heading or paragraph falls back to "p", so loose text after it
                    // renders as body text.
                    blockType = closing ? "p" : tag;
                }
                case "ul", "ol" -> {
                    flushFlow();
                    // An unmatched </ul> or </ol> is ignored.
                    if (closing) { if (!listStack.isEmpty()) listStack.pop(); }
                    else listStack.push(new ListState("ol".equals(tag)));
                }
                case "li" -> {
                    flushFlow();
                    if (!closing) {
                        ListState state = listStack.peek();
                        // Ordered items get "1.", "2." and so on. Unordered items, and items
                        // outside any list, get the bullet character.
                        if (state != null && state.ordered) bullet = (++state.itemCount) + ".";
                        else bullet = "\u2022";
                        blockType = "li";
                    } else {
                        blockType = "p";
                    }
                }
                case "table" -> {
                    flushFlow();
                    if (!closing) {
                        table = new TableState();
                        table.grid.setStyle("-fx-border-color: #e3e8ef; -fx-border-width: 1;");
                    } else if (table != null) {
                        // Columns get equal shares; for example, 3 columns get 33.33 percent each.
                        for (int c = 0; c < table.columnCount; c++) {
                            ColumnConstraints cc = new ColumnConstraints();
                            cc.setPercentWidth(100.0 / table.columnCount);
                            cc.setHgrow(Priority.ALWAYS);
                            table.grid.getColumnConstraints().add(cc);
                        }
                        VBox.setMargin(table.grid, new Insets(4, 0, 6, 0));
                        // The grid goes into whichever container is on top when the table closes.
                        containerStack.peek().getChildren().add(table.grid);
                        // Clearing the table makes any later th/td outside a table be ignored.
                        table = null;
                    }
                }
                case "tr" -> {
                    if (table != null && !closing) {
                        table.rowIndex++;
                        table.colIndex = 0;
                        table.cellsInRow = false;
                    }
                }
                case "th", "td" -> {
                    // A cell outside a table is ignored completely, so its text stays in the
                    // current block.
                    if (table == null) return;
                    if (!closing) {
                        flushFlow();
                        headerCell = "th".equals(tag);
                        String span = firstGroup(COLSPAN_PATTERN, attrs);
                        colSpan = 1;
                        if (span != null) {
                            // colspan="0" becomes 1. A number too large for int throws
                            // NumberFormatException, which leaves the span at 1.
                            try { colSpan = Math.max(1, Integer.parseInt(span)); } catch (NumberFormatException ignored) {}
                        }
                        blockType = "cell";
                    } else {
                        // flushCell uses every node collected since the opening tag.
                        flushCell();
                        blockType = "p";
                    }
                }
                case "div" -> {
                    flushFlow();
                    if (!closing) {
                        String cls = firstGroup(CLASS_PATTERN, attrs);
                        VBox box = new VBox(4);
                        box.setPadding(new Insets(9, 13, 9, 13));
                        box.setStyle(boxStyle(cls));
                        // The box is attached first and then pushed, so the content that follows
                        // goes inside it.
                        containerStack.peek().getChildren().add(box);
                        containerStack.push(box);
                    } else if (containerStack.size() > 1) {
                        // The size check keeps a stray </div> from popping root.
                        containerStack.pop();
                    }
                }
                // The line break stays inside the current flow and does not flush it.
                case "br" -> pendingNodes.add(new Text("\n"));
                case "strong", "b" -> {
                    // Bold tags also push a color, because they may carry a style color. The depth
                    // never drops below zero.
                    if (closing) { style.boldDepth = Math.max(0, style.boldDepth - 1); popColor(); }
                    else { style.boldDepth++; pushColor(attrs); }
                }
                case "em", "i" -> {
                    if (closing) style.italicDepth = Math.max(0, style.italicDepth - 1);
                    else style.italicDepth++;
                }
                case "span" -> { if (closing) popColor(); else pushColor(attrs); }
                case "kbd" -> style.kbdActive = !closing;
                case "code" -> style.codeActive = !closing;
                default -> { }
            }
        }

        private void pushColor(String attrs) {
            // Color.web accepts names and hex codes. An invalid value throws, is caught, and
            // leaves parsed null. Green and red are then swapped for darker shades, so "color:
            // green" renders as #15803d.
            String color = firstGroup(COLOR_PATTERN, attrs);
            Color parsed = null;
            if (color != null) {
                try {
                    parsed = Color.web(color);
                    if ("green".equalsIgnoreCase(color)) parsed = Color.web("#15803d");
                    if ("red".equalsIgnoreCase(color)) parsed = Color.web("#c21f1f");
                } catch (Exception ignored) { }
            }
            colorStack.push(parsed != null ? parsed : Color.TRANSPARENT);
        }

        private void popColor() { if (!colorStack.isEmpty()) colorStack.pop(); }

        private Color currentColor() {
            // ArrayDeque iterates from the most recent push, so the innermost explicit color wins.
            // Null means the default color applies.
            for (Color c : colorStack) if (c != Color.TRANSPARENT) return c;
            return null;
        }

        private void addText(String raw) {
            // Collapses runs of tabs, newlines and spaces into one space, like HTML whitespace
            // folding.
            String decoded = decode(raw).replaceAll("[\\t\\r\\n ]+", " ");
            if (decoded.isEmpty()) return;
            // Whitespace-only text at the start of a block is dropped, and leading spaces are
            // trimmed, so "\n  Hello" becomes "Hello".
            if (pendingNodes.isEmpty() && decoded.trim().isEmpty()) return;
            if (pendingNodes.isEmpty()) decoded = decoded.replaceAll("^ +", "");

            // Code and kbd text becomes a boxed Label with trimmed text, which ignores bold,
            // italic and color.
            if (style.kbdActive || style.codeActive) {
                Label code = new Label(decoded.trim());
                code.setFont(Font.font(FONT_CODE, style.kbdActive ? 11 : 12));
                code.setStyle(style.kbdActive
                        ? "-fx-background-color: #f1f4f8; -fx-border-color: #c9d3df; -fx-border-radius: 4; -fx-background-radius: 4; -fx-padding: 0 6 0 6; -fx-text-fill: #16202c;"
                        : "-fx-background-color: #f4f7fb; -fx-border-color: #e3e8ef; -fx-border-radius: 4; -fx-background-radius: 4; -fx-padding: 0 5 0 5; -fx-text-fill: #0e2a47;");
                pendingNodes.add(code);
                return;
            }

            Text text = new Text(decoded);
            // Sizes are h1 19, h2 14.5, table cell 12.5, and 13 for everything else, including
            // list items.
            double size = "h1".equals(blockType) ? 19 : "h2".equals(blockType) ? 14.5 : "cell".equals(blockType) ? 12.5 : 13;
            boolean bold = style.boldDepth > 0 || "h1".equals(blockType) || "h2".equals(blockType) || ("cell".equals(blockType) && headerCell);
            text.setFont(Font.font(FONT_UI, bold ? FontWeight.BOLD : FontWeight.NORMAL, style.italicDepth > 0 ? FontPosture.ITALIC : FontPosture.REGULAR, size));
            Color color = currentColor();
            // Heading and header-cell colors override any span or bold color.
            if ("h1".equals(blockType)) color = HEADING_COLOR;
            else if ("h2".equals(blockType)) color = ACCENT_COLOR;
            else if ("cell".equals(blockType) && headerCell) color = Color.web("#53657a");
            text.setFill(color != null ? color : TEXT_COLOR);
            pendingNodes.add(text);
        }

        private void flushFlow() {
            // An empty pending list produces no flow, so consecutive block tags add no empty
            // nodes.
            if (pendingNodes.isEmpty()) return;
            TextFlow flow = new TextFlow(pendingNodes.toArray(new Node[0]));
            flow.setLineSpacing(3);
            pendingNodes = new ArrayList<>();
            VBox dest = containerStack.peek();

            if ("h1".equals(blockType)) {
                VBox heading = new VBox(6, flow);
                Region bar = new Region();
                bar.setMinHeight(2);
                bar.setMaxHeight(2);
                bar.setStyle("-fx-background-color: linear-gradient(to right, #1a5fb4, #39c0ff);");
                heading.getChildren().add(bar);
                VBox.setMargin(heading, new Insets(0, 0, 6, 0));
                dest.getChildren().add(heading);
            } else if ("h2".equals(blockType)) {
                VBox.setMargin(flow, new Insets(10, 0, 0, 0));
                dest.getChildren().add(flow);
            } else if ("li".equals(blockType)) {
                Label node = new Label(bullet != null ? bullet : "\u2022");
                node.setFont(Font.font(FONT_UI, FontWeight.BOLD, 13));
                node.setStyle("-fx-text-fill: #1a5fb4;");
                node.setMinWidth(18);
                HBox row = new HBox(4, node, flow);
                row.setAlignment(Pos.TOP_LEFT);
                HBox.setHgrow(flow, Priority.ALWAYS);
                // Indentation is 8 plus 14 per nesting level beyond the first; two nested lists
                // give 22. </li> flushes before </ul> pops, so the level is still correct here.
                VBox.setMargin(row, new Insets(0, 0, 0, 8 + 14 * Math.max(0, listStack.size() - 1)));
                dest.getChildren().add(row);
            } else if ("cell".equals(blockType)) {
                // flushCell() consumes the nodes from this flow.  Put them back verbatim.
                pendingNodes = new ArrayList<>(flow.getChildren());
                flow.getChildren().clear();
            } else {
                dest.getChildren().add(flow);
            }
        }

        private void flushCell() {
            // Runs even when nothing is pending, so an empty cell still takes its grid slot.
            TextFlow flow = new TextFlow(pendingNodes.toArray(new Node[0]));
            pendingNodes = new ArrayList<>();
            flow.setLineSpacing(2);
            StackPane cell = new StackPane(flow);
            cell.setAlignment(Pos.CENTER_LEFT);
            cell.setPadding(new Insets(6, 9, 6, 9));
            // Header cells get their own tint. Other cells alternate by row parity, with even rows
            // white.
            String bg = headerCell ? "#eef3f9" : table.rowIndex % 2 == 0 ? "#ffffff" : "#f8fafd";
            cell.setStyle("-fx-background-color: " + bg + "; -fx-border-color: transparent #e3e8ef #e3e8ef transparent; -fx-border-width: 0 1 1 0;");
            cell.setMaxWidth(Double.MAX_VALUE);
            cell.setMaxHeight(Double.MAX_VALUE);
            // For example, colspan 2 at column 0 fills columns 0 and 1, the next cell starts at
            // column 2, and columnCount becomes 2.
            table.grid.add(cell, table.colIndex, table.rowIndex, colSpan, 1);
            table.colIndex += colSpan;
            table.columnCount = Math.max(table.columnCount, table.colIndex);
        }

        private void addPreBlock(String block) {
            flushFlow();
            // <br> becomes a newline and other tags are dropped. Decoding comes last, so escaped
            // tags show as literal text. Only leading and trailing newlines are trimmed, and inner
            // whitespace is kept.
            String clean = decode(block.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]+>", ""))
                    .replaceAll("^\\n+|\\n+$", "");
            Label code = new Label(clean);
            code.setFont(Font.font(FONT_CODE, 12));
            code.setWrapText(true);
            code.setMaxWidth(Double.MAX_VALUE);
            code.setStyle("-fx-background-color: #f4f7fb; -fx-border-color: #e3e8ef; -fx-border-radius: 8; -fx-background-radius: 8; -fx-padding: 10 12 10 12; -fx-text-fill: #0e2a47;");
            containerStack.peek().getChildren().add(code);
        }

        private static String firstGroup(Pattern p, String attrs) {
            if (attrs == null) return null;
            // Attributes written with backslash-escaped quotes, such as class=\"tip\", still match
            // the quoted patterns.
            String candidate = attrs.replace("\\'", "'").replace("\\\"", "\"");
            Matcher m = p.matcher(candidate);
            return m.find() ? m.group(1).trim() : null;
        }

        private static String boxStyle(String cls) {
            String bg = "#f4f7fb";
            String border = "#1a5fb4";
            if (cls != null) {
                // The first keyword found wins, so "tip warn" styles as tip. The keywords are
                // substring checks, not whole class names.
                if (cls.contains("tip")) { bg = "#ecf8f1"; border = "#1eb15a"; }
                else if (cls.contains("warn")) { bg = "#fff6e6"; border = "#f0a028"; }
                else if (cls.contains("info")) { bg = "#eaf3fd"; border = "#1a5fb4"; }
                else if (cls.contains("note")) { bg = "#fffbe6"; border = "#f1c40f"; }
                else if (cls.contains("card")) {
                    // Cards return early with a full rounded border instead of the accent stripe
                    // on the left.
                    return "-fx-background-color: #f8fafd; -fx-border-color: #e3e8ef; -fx-border-width: 1; -fx-border-radius: 8; -fx-background-radius: 8;";
                }
            }
            // The default style, and each keyword above it, draws a 4-pixel colored left border,
            // with the right corners rounded.
            return "-fx-background-color: " + bg + "; -fx-border-color: transparent transparent transparent " + border + "; -fx-border-width: 0 0 0 4; -fx-background-radius: 0 8 8 0;";
        }
    }
}
