package com.zalronix.consent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Modal legal-terms dialog: decorated, modal, built programmatically,
 * with RTL support and a light theme.
 *
 * The body arrives as one of:
 *   - an HTML fragment (rendered as formatted text, not literal tags);
 *   - plain text with blank lines separating paragraphs.
 *
 * The body is rendered as paragraphs, headings and bullets so a long legal
 * text stays readable. The "don't show again" checkbox is shown only when
 * {@code allowSuppress} is true.
 */
public class ConsentDialog {

    public static class Result {
        public final boolean accepted;
        public final boolean suppressFuture;
        public Result(boolean accepted, boolean suppressFuture) {
            this.accepted = accepted;
            this.suppressFuture = suppressFuture;
        }
    }

    private static final String FONT_FAMILY = "Segoe UI";
    private static final double BODY_SIZE = 14;

    // Container tags: only the tags are removed, their content is kept.
    private static final Pattern TRANSPARENT_TAGS = Pattern.compile(
            "</?(?:html|head|body|div|span|section|article|main"
            + "|ul|ol|font|center)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    // Elements dropped together with their content, so CSS/JS/title text
    // does not leak into the body.
    private static final Pattern DROPPED_ELEMENTS =
            Pattern.compile("<(script|style|title)\\b[^>]*>.*?</\\1>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern COMMENTS =
            Pattern.compile("<!--.*?-->", Pattern.DOTALL);

    // A block element whose content becomes one visual unit.
    private static final Pattern BLOCK = Pattern.compile(
            "<(h[1-6]|p|li|blockquote)\\b[^>]*>(.*?)</\\1>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // Inline tags kept as styling inside a block.
    private static final Pattern INLINE =
            Pattern.compile("<(/?)(b|strong|i|em|u|br)\\b[^>]*?/?>",
                    Pattern.CASE_INSENSITIVE);
    private static final Pattern ANY_TAG = Pattern.compile("<[^>]*>");
    private static final Pattern NUMERIC_ENTITY =
            Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    // Text colours.
    private static final String COLOR_BODY = "#1f1f1f";
    private static final String COLOR_HEADING = "#14181b";

    /**
     * Show the modal and block until the user takes an action. Must be called
     * from the FX Application Thread ({@link ConsentManager} guarantees that).
     */
    public static Result show(String title, String bodyHtml, String language,
            String acceptText, String declineText, boolean allowSuppress,
            String suppressLabel) {

        boolean rtl = "ar".equalsIgnoreCase(language);
        Result[] result = { new Result(false, false) };
        AtomicBoolean responded = new AtomicBoolean(false);

        Stage dialog = new Stage();
        dialog.initModality(Modality.APPLICATION_MODAL);
        // Decorated and resizable; the middle pane scrolls while header,
        // checkbox and buttons stay pinned in sight.
        dialog.initStyle(StageStyle.DECORATED);
        dialog.setTitle(title != null ? title : "");
        dialog.setResizable(true);

        Label titleLabel = new Label(title != null ? title : "");
        titleLabel.setFont(Font.font(FONT_FAMILY, FontWeight.BOLD, 18));
        titleLabel.setStyle("-fx-text-fill:" + COLOR_HEADING + ";");
        titleLabel.setWrapText(true);
        HBox header = new HBox(titleLabel);
        header.setPadding(new Insets(16, 20, 12, 20));
        header.setStyle("-fx-background-color:#f4f4f4; "
                + "-fx-border-color:transparent transparent #e0e0e0 transparent; "
                + "-fx-border-width:0 0 1 0;");
        header.setAlignment(rtl ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);

        VBox content = renderDocument(bodyHtml, rtl);
        // Body on pure white.
        content.setStyle("-fx-background-color:#ffffff;");
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setStyle("-fx-background:#ffffff; -fx-background-color:#ffffff; "
                + "-fx-border-color:transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        CheckBox suppress = new CheckBox(suppressLabel);
        suppress.setStyle("-fx-text-fill:#333333;");
        suppress.setFont(Font.font(FONT_FAMILY, 13));
        suppress.setSelected(false);

        Button accept = new Button(acceptText);
        accept.setFont(Font.font(FONT_FAMILY, FontWeight.BOLD, 13));
        accept.setStyle("-fx-background-color:#1b5e9c; -fx-text-fill:white; "
                + "-fx-padding:8 22; -fx-background-radius:6; -fx-cursor:hand;");
        Button decline = new Button(declineText);
        decline.setFont(Font.font(FONT_FAMILY, 13));
        decline.setStyle("-fx-background-color:#e6e6e6; -fx-text-fill:#333333; "
                + "-fx-padding:8 22; -fx-background-radius:6; -fx-cursor:hand;");

        accept.setOnAction(e -> {
            boolean sup = allowSuppress && suppress.isSelected();
            result[0] = new Result(true, sup);
            responded.set(true);
            dialog.close();
        });
        decline.setOnAction(e -> {
            result[0] = new Result(false, false);
            responded.set(true);
            dialog.close();
        });

        HBox buttons = new HBox(12, decline, accept);
        buttons.setAlignment(rtl ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT);

        HBox footer = new HBox(16);
        footer.setPadding(new Insets(12, 20, 16, 20));
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setStyle("-fx-background-color:#f4f4f4; "
                + "-fx-border-color:#e0e0e0 transparent transparent transparent; "
                + "-fx-border-width:1 0 0 0;");
        Region filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);
        if (allowSuppress) {
            footer.getChildren().addAll(suppress, filler, buttons);
        } else {
            footer.getChildren().addAll(filler, buttons);
        }

        BorderPane root = new BorderPane();
        root.setTop(header);
        root.setCenter(scroll);
        root.setBottom(footer);
        root.setStyle("-fx-background-color:#ffffff;");
        root.setNodeOrientation(rtl
                ? NodeOrientation.RIGHT_TO_LEFT
                : NodeOrientation.LEFT_TO_RIGHT);

        Scene scene = new Scene(root, 640, 560);
        dialog.setScene(scene);

        // Closing without a choice counts as decline.
        dialog.setOnCloseRequest(e -> {
            if (!responded.get()) {
                result[0] = new Result(false, false);
            }
        });

        dialog.showAndWait();
        return result[0];
    }

    // ----- document rendering --------------------------------------------

    /** Render the whole document as a sequence of block-level nodes. */
    private static VBox renderDocument(String html, boolean rtl) {
        VBox box = new VBox();
        box.setPadding(new Insets(18, 22, 24, 22));
        box.setFillWidth(true);

        if (html == null || html.trim().isEmpty()) {
            box.getChildren().add(paragraph("", rtl));
            return box;
        }

        // Plain text: no markup present. Blank lines separate paragraphs -
        // render each as its own block.
        if (html.indexOf('<') < 0) {
            for (String para : html.split("\\r?\\n[ \\t]*\\r?\\n")) {
                if (!para.trim().isEmpty()) {
                    box.getChildren().add(paragraph(decode(para.trim()), rtl));
                }
            }
            if (box.getChildren().isEmpty()) {
                box.getChildren().add(paragraph("", rtl));
            }
            return box;
        }

        String text = COMMENTS.matcher(html).replaceAll("");
        text = DROPPED_ELEMENTS.matcher(text).replaceAll("");
        text = TRANSPARENT_TAGS.matcher(text).replaceAll("");

        Matcher m = BLOCK.matcher(text);
        int cursor = 0;
        boolean hadBlock = false;
        while (m.find()) {
            // Loose text between blocks becomes its own paragraph.
            addLooseText(box, text.substring(cursor, m.start()), rtl);
            cursor = m.end();
            hadBlock = true;
            String tag = m.group(1).toLowerCase();
            String inner = m.group(2);
            if (tag.startsWith("h")) {
                int level = tag.charAt(1) - '0';
                box.getChildren().add(heading(inner, level, rtl));
            } else if ("li".equals(tag)) {
                box.getChildren().add(listItem(inner, rtl));
            } else if ("blockquote".equals(tag)) {
                box.getChildren().add(quote(inner, rtl));
            } else {
                box.getChildren().add(block(inner, BODY_SIZE, false, rtl,
                        new Insets(0, 0, 10, 0)));
            }
        }
        addLooseText(box, text.substring(cursor), rtl);
        if (!hadBlock && box.getChildren().isEmpty()) {
            // Nothing but a flat run of inline markup.
            box.getChildren().add(paragraph(stripTags(text), rtl));
        }
        return box;
    }

    private static void addLooseText(VBox box, String raw, boolean rtl) {
        if (raw == null) return;
        String s = stripTags(raw);
        if (s.trim().isEmpty()) return;
        box.getChildren().add(block(raw, BODY_SIZE, false, rtl,
                new Insets(0, 0, 10, 0)));
    }

    private static TextFlow paragraph(String text, boolean rtl) {
        TextFlow flow = newFlow(rtl, new Insets(0, 0, 10, 0));
        Text t = new Text(text);
        t.setFont(Font.font(FONT_FAMILY, BODY_SIZE));
        t.setStyle("-fx-fill:" + COLOR_BODY + ";");
        flow.getChildren().add(t);
        return flow;
    }

    private static TextFlow heading(String inner, int level, boolean rtl) {
        double size = level <= 1 ? 20 : level == 2 ? 18 : level == 3 ? 16 : 15;
        TextFlow flow = block(inner, size, true, rtl, new Insets(14, 0, 6, 0));
        for (Node n : flow.getChildren()) {
            if (n instanceof Text) ((Text) n).setStyle("-fx-fill:" + COLOR_HEADING + ";");
        }
        return flow;
    }

    private static HBox listItem(String inner, boolean rtl) {
        // The bullet is its own flow so long item text wraps under the
        // text, not under the glyph.
        Text bullet = new Text("•");
        bullet.setFont(Font.font(FONT_FAMILY, BODY_SIZE));
        bullet.setStyle("-fx-fill:" + COLOR_BODY + ";");
        TextFlow bulletFlow = new TextFlow(bullet);
        bulletFlow.setMinWidth(18);
        bulletFlow.setPrefWidth(18);

        TextFlow flow = block(inner, BODY_SIZE, false, rtl, Insets.EMPTY);
        javafx.scene.layout.HBox.setHgrow(flow, Priority.ALWAYS);

        HBox row = new HBox(bulletFlow, flow);
        row.setPadding(new Insets(0, 0, 6, 10));
        return row;
    }

    private static TextFlow quote(String inner, boolean rtl) {
        TextFlow flow = block(inner, BODY_SIZE, false, rtl, new Insets(4, 0, 12, 0));
        flow.setPadding(new Insets(8, 14, 8, 14));
        flow.setStyle("-fx-background-color:#f4f6f7;");
        return flow;
    }

    /** A block = a sequence of styled runs, with {@code <b>} etc. honored. */
    private static TextFlow block(String inner, double size, boolean headingBold,
            boolean rtl, Insets margin) {
        TextFlow flow = newFlow(rtl, margin);
        for (Text run : inlineRuns(inner, size, headingBold)) {
            flow.getChildren().add(run);
        }
        if (flow.getChildren().isEmpty()) {
            Text t = new Text("");
            t.setFont(Font.font(FONT_FAMILY, size));
            flow.getChildren().add(t);
        }
        return flow;
    }

    private static TextFlow newFlow(boolean rtl, Insets margin) {
        TextFlow flow = new TextFlow();
        flow.setLineSpacing(3);
        // LEFT is mirrored under RTL orientation, so alignment follows the
        // dialog's text direction.
        flow.setTextAlignment(TextAlignment.LEFT);
        javafx.scene.layout.VBox.setMargin(flow, margin);
        return flow;
    }

    /** Split a block's inner HTML into styled Text runs. */
    private static List<Text> inlineRuns(String inner, double size, boolean boldByDefault) {
        List<Text> runs = new ArrayList<>();
        if (inner == null) return runs;
        boolean bold = boldByDefault;
        boolean italic = false;
        boolean underline = false;

        Matcher m = INLINE.matcher(inner);
        int cursor = 0;
        while (m.find()) {
            appendRun(runs, inner.substring(cursor, m.start()), size, bold, italic, underline);
            cursor = m.end();
            boolean closing = !m.group(1).isEmpty();
            String tag = m.group(2).toLowerCase();
            if ("br".equals(tag)) {
                Text nl = new Text("\n");
                nl.setFont(font(size, bold, italic));
                runs.add(nl);
            } else if ("b".equals(tag) || "strong".equals(tag)) {
                bold = !closing || boldByDefault;
            } else if ("i".equals(tag) || "em".equals(tag)) {
                italic = !closing;
            } else if ("u".equals(tag)) {
                underline = !closing;
            }
        }
        appendRun(runs, inner.substring(cursor), size, bold, italic, underline);
        return runs;
    }

    private static void appendRun(List<Text> runs, String raw, double size,
            boolean bold, boolean italic, boolean underline) {
        String s = collapse(stripTags(raw));
        s = decode(s);
        if (s.isEmpty()) return;
        Text t = new Text(s);
        t.setFont(font(size, bold, italic));
        t.setUnderline(underline);
        t.setStyle("-fx-fill:" + COLOR_BODY + ";");
        runs.add(t);
    }

    private static Font font(double size, boolean bold, boolean italic) {
        return Font.font(FONT_FAMILY,
                bold ? FontWeight.BOLD : FontWeight.NORMAL,
                italic ? FontPosture.ITALIC : FontPosture.REGULAR,
                size);
    }

    private static String stripTags(String s) {
        return s == null ? "" : ANY_TAG.matcher(s).replaceAll("");
    }

    /**
     * Whitespace inside HTML source has no meaning; any run of it
     * collapses to a single space. Document layout comes from the blocks.
     */
    private static String collapse(String s) {
        return s == null ? "" : s.replaceAll("[ \\t\\r\\n\\u000B\\f]+", " ");
    }

    /**
     * Turn the common HTML entities back into characters. {@code &amp;} is
     * decoded last, so double-escaped text ({@code &amp;lt;}) stays literal.
     */
    private static String decode(String s) {
        if (s == null || s.indexOf('&') < 0) return s == null ? "" : s;
        String out = s
                .replace("&nbsp;", "\u00a0")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&mdash;", "—")
                .replace("&ndash;", "–")
                .replace("&hellip;", "…")
                .replace("&bull;", "•")
                .replace("&middot;", "·")
                .replace("&laquo;", "«")
                .replace("&raquo;", "»")
                .replace("&lsquo;", "‘")
                .replace("&rsquo;", "’")
                .replace("&ldquo;", "“")
                .replace("&rdquo;", "”")
                .replace("&copy;", "©")
                .replace("&reg;", "®")
                .replace("&trade;", "™")
                .replace("&deg;", "°");
        // Numeric references (decimal or hex), e.g. "&#128512;".
        Matcher m = NUMERIC_ENTITY.matcher(out);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement;
            try {
                int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
                replacement = new String(Character.toChars(code));
            } catch (Exception ex) {
                replacement = m.group(0);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString().replace("&amp;", "&");
    }

    private ConsentDialog() {
        // utility class
    }
}
