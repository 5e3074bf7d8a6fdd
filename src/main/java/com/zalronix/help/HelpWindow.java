/*
 * Builds and runs one non-modal help window whose left side offers three ways to find a topic (a
 * Contents tree, a sorted Index and a full-text Search) and whose right side shows the chosen
 * topic rendered by HtmlRenderer. The static show either raises the window already open or builds
 * a new one, whose constructor lays out the panes and then opens the home page. Every topic
 * choice, from the tree, either list or the Home button, goes through navigateTo, which keeps a
 * linear history list and index; Back and Forward only move that index through go. Both paths end
 * in showTopic, which renders the HTML, updates the status and button states, and mirrors the
 * topic into the tree while syncingTree stops the tree's listener from navigating again.
 */
package com.zalronix.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The "Help Topics" window - a tabbed navigation pane (Contents, Index, Search)
 * on the left and the opened topic on the right, with Back, Forward, Home
 * and Print above it. Only one help window is open at a time.
 */
public final class HelpWindow {

    // The help window currently open, if any
    private static HelpWindow current;

    /**
     * Owned by this instance; show uses its isShowing state to decide whether to reuse the window.
     */
    private final Stage stage = new Stage();
    /**
     * Consulted first by resolveHtml; the title resolver is only asked for topics missing here.
     */
    private final Map<String, String> topicOverrides;
    /**
     * Passed to the renderer as the home page's HTML whenever the topic is null.
     */
    private final String homeTitle;
    private final Function<String, String> titleResolver;

    private final ScrollPane contentScroll = new ScrollPane();
    private final Label statusLabel = new Label();
    /**
     * Topic titles in visiting order, with the home page stored as an empty string; historyIndex
     * is -1 only until the constructor's first navigateTo makes it 0.
     */
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    /**
     * Fields rather than locals because showTopic enables and disables them after every move
     * through the history.
     */
    private final Button backButton = createButton("←  Back");
    private final Button forwardButton = createButton("Forward  →");
    /**
     * Assigned by contentsTab during construction; selectInTree returns early while it is still
     * null.
     */
    private TreeView<String> contentsTree;
    /**
     * True only while selectInTree changes the tree's selection, so the tree's selection listener
     * skips those programmatic changes.
     */
    private boolean syncingTree;

    private HelpWindow(Window owner, String appName,
                       LinkedHashMap<String, List<String>> sections,
                       Map<String, String> topicOverrides,
                       String homeTitle, Function<String, String> titleResolver) {
        this.topicOverrides = topicOverrides;
        this.homeTitle = homeTitle;
        this.titleResolver = titleResolver;

        stage.initModality(Modality.NONE);
        if (owner != null) {
            stage.initOwner(owner);
        }
        stage.setTitle("Help Topics - " + appName);
        try {
            // Any exception while loading the icon is swallowed, leaving the window without an
            // icon instead of failing to open.
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/icons/settings.png")));
        } catch (Exception ignored) {}

        BorderPane root = new BorderPane();
        root.getStyleClass().add("bs-root");

        VBox north = new VBox(createHeader(appName), createToolbar());
        root.setTop(north);

        // Left - a tabbed navigation pane: Contents / Index / Search
        TabPane navTabs = new TabPane(
                contentsTab(sections), indexTab(sections), searchTab(sections));
        // searchTab resolves the HTML of every topic here, so topicOverrides and titleResolver
        // must already be assigned, and contentsTab must run before the first navigateTo so the
        // tree can be synced.
        navTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        navTabs.setMinWidth(230);

        // Right - the opened topic
        contentScroll.setFitToWidth(true);
        contentScroll.setStyle("-fx-background-color: #ffffff; -fx-background: #ffffff; "
                + "-fx-border-color: transparent;");

        SplitPane split = new SplitPane(navTabs, contentScroll);
        split.setDividerPositions(0.29);
        root.setCenter(split);

        statusLabel.setStyle("-fx-text-fill: #6b7a8d; -fx-font-size: 11px;");
        HBox status = new HBox(statusLabel);
        status.setPadding(new Insets(6, 14, 6, 14));
        status.setStyle("-fx-background-color: #fbfcfe; "
                + "-fx-border-color: #e3e8ef transparent transparent transparent; -fx-border-width: 1 0 0 0;");
        root.setBottom(status);

        Scene scene = new Scene(root, 960, 620);
        try {
            // If the stylesheet resource is absent, getResource returns null and the resulting
            // exception is ignored, so the window opens unstyled.
            scene.getStylesheets().add(getClass().getResource(
                    "/com/zalronix/view/bs-exclusive.css").toExternalForm());
        } catch (Exception ignored) {}
        stage.setScene(scene);
        stage.setMinWidth(760);
        stage.setMinHeight(480);

        // Centre on the main window
        if (owner != null) {
            // Offsets the 960 by 620 scene from the owner's corner; a 1200-wide owner gives (1200
            // - 960) / 2 = 120, while an owner narrower than 960 gives 0, aligning the left edges.
            stage.setX(owner.getX() + Math.max(0, (owner.getWidth() - 960) / 2));
            stage.setY(owner.getY() + Math.max(0, (owner.getHeight() - 620) / 2));
        }
        // Clears the static reference only if it still points at this window, so an older window
        // being hidden cannot forget a newer one.
        stage.setOnHidden(e -> { if (current == this) current = null; });

        // Seeds the history with the home entry at index 0, which keeps Back disabled on the first
        // page.
        navigateTo(null);  // open on the home page
    }

    // Opens the help window, or brings the existing one to the front.
    public static void show(Window owner, String appName,
                            LinkedHashMap<String, List<String>> sections,
                            Map<String, String> topicOverrides,
                            String homeTitle, Function<String, String> titleResolver) {
        // When a window is already showing, the arguments of this call are not applied; the
        // existing window keeps the sections and content it was built with.
        if (current != null && current.stage.isShowing()) {
            current.stage.toFront();
            current.stage.requestFocus();
            return;
        }
        current = new HelpWindow(owner, appName, sections,
                topicOverrides, homeTitle, titleResolver);
        current.stage.show();
    }

    // ---- Layout -------------------------------------------------------------

    private HBox createHeader(String appName) {
        Label icon = new Label("?");
        StackPane iconBox = new StackPane(icon);
        iconBox.getStyleClass().add("bs-ico");

        Label eyebrow = new Label("HELP TOPICS");
        eyebrow.getStyleClass().add("bs-eyebrow");
        Label title = new Label(appName + " Platform Help");
        title.getStyleClass().add("bs-title");

        HBox header = new HBox(12, iconBox, new VBox(1, eyebrow, title));
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("bs-header");
        return header;
    }

    private HBox createToolbar() {
        Button homeButton = createButton("⌂  Home");
        Button printButton = createButton("Print");

        // Back and Forward only move the history index; they never add entries.
        backButton.setOnAction(e -> go(-1));
        forwardButton.setOnAction(e -> go(1));
        homeButton.setOnAction(e -> navigateTo(null));
        printButton.setOnAction(e -> print());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox bar = new HBox(8, backButton, forwardButton, homeButton, spacer, printButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8, 14, 8, 14));
        bar.setStyle("-fx-background-color: #f4f7fb; "
                + "-fx-border-color: transparent transparent #e3e8ef transparent; -fx-border-width: 0 0 1 0;");
        return bar;
    }

    private static Button createButton(String text) {
        Button b = new Button(text);
        b.getStyleClass().addAll("bs-btn-ghost", "bs-btn-xs");
        return b;
    }

    // The Contents tab - the nested topic tree
    private Tab contentsTab(LinkedHashMap<String, List<String>> sections) {
        TreeItem<String> root = new TreeItem<>("Help");
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            TreeItem<String> sectionNode = new TreeItem<>(section.getKey());
            for (String topic : section.getValue()) {
                sectionNode.getChildren().add(new TreeItem<>(topic));
            }
            root.getChildren().add(sectionNode);
        }
        contentsTree = new TreeView<>(root);
        contentsTree.setShowRoot(false);
        // Selecting a topic navigates; sections only expand or collapse.
        contentsTree.getSelectionModel().selectedItemProperty().addListener((obs, prev, item) -> {
            // A section whose topic list is empty has no children and so counts as a leaf here,
            // navigating by its section name.
            if (syncingTree || item == null) return;
            if (item.isLeaf()) navigateTo(item.getValue());
        });
        // Clicking an already-selected row fires no selection change, so this handler navigates
        // again or toggles a section on a single click; double clicks are left alone.
        contentsTree.setOnMouseClicked(e -> {
            TreeItem<String> item = contentsTree.getSelectionModel().getSelectedItem();
            if (item == null || e.getClickCount() > 1) return;
            // Clicks on the disclosure arrow are left to the tree, which
            // toggles the row itself.
            Node node = e.getTarget() instanceof Node ? (Node) e.getTarget() : null;
            // Walks up from the clicked node to the tree itself, looking for the disclosure
            // arrow's style class anywhere on the way.
            while (node != null && node != contentsTree) {
                if (node.getStyleClass().contains("tree-disclosure-node")) return;
                node = node.getParent();
            }
            if (item.isLeaf()) navigateTo(item.getValue());
            else item.setExpanded(!item.isExpanded());
        });
        // Opens the first section so the initial tree shows some topics.
        if (!root.getChildren().isEmpty()) root.getChildren().get(0).setExpanded(true);

        VBox pane = new VBox(contentsTree);
        VBox.setVgrow(contentsTree, Priority.ALWAYS);
        pane.setPadding(new Insets(8));
        return new Tab("Contents", pane);
    }

    // The Index tab - every topic in an alphabetised, filterable list
    private Tab indexTab(LinkedHashMap<String, List<String>> sections) {
        // collectTopics returns a new list each call, so sorting it here leaves the Search tab's
        // section-ordered list untouched; a title listed in two sections appears twice.
        List<String> topics = collectTopics(sections);
        Collections.sort(topics);

        TextField filter = new TextField();
        filter.setPromptText("Type a keyword");
        ListView<String> list = new ListView<>();
        list.getItems().setAll(topics);

        // A case-insensitive substring match over the sorted titles; typing "print" keeps any
        // title containing "Print", and an empty or blank filter restores the full list.
        filter.textProperty().addListener((obs, prev, value) -> {
            String q = value == null ? "" : value.toLowerCase().trim();
            List<String> matches = new ArrayList<>();
            for (String topic : topics) {
                if (q.isEmpty() || topic.toLowerCase().contains(q)) matches.add(topic);
            }
            list.getItems().setAll(matches);
        });
        list.getSelectionModel().selectedItemProperty().addListener((obs, prev, topic) -> {
            if (topic != null) navigateTo(topic);
        });
        // Covers re-clicking the selected entry, which the selection listener misses; navigateTo
        // ignores a repeat of the current topic, so firing both adds one history entry.
        list.setOnMouseClicked(e -> {
            String topic = list.getSelectionModel().getSelectedItem();
            if (topic != null) navigateTo(topic);
        });

        VBox pane = new VBox(8, filter, list);
        VBox.setVgrow(list, Priority.ALWAYS);
        pane.setPadding(new Insets(8));
        return new Tab("Index", pane);
    }

    // The Search tab - full-text search across every topic's content
    private Tab searchTab(LinkedHashMap<String, List<String>> sections) {
        List<String> topics = collectTopics(sections);
        // Built once, when the window is constructed: each topic's title plus the plain text of
        // its HTML, lowercased, so a query only has to be lowercased to match case-insensitively.
        Map<String, String> corpus = new LinkedHashMap<>();
        for (String topic : topics) {
            corpus.put(topic, (topic + " " + HtmlRenderer.toPlainText(resolveHtml(topic))).toLowerCase());
        }

        TextField query = new TextField();
        query.setPromptText("Search the help");
        Button searchButton = new Button("Search");
        searchButton.getStyleClass().addAll("bs-btn-primary", "bs-btn-xs");

        ListView<String> results = new ListView<>();
        Label summary = new Label();
        summary.setStyle("-fx-text-fill: #6b7a8d; -fx-font-size: 11px;");

        // Runs only on Enter or the Search button, not per keystroke; a blank query clears the
        // results and the summary, while three hits show "3 topics" and none quotes the trimmed
        // query as typed.
        Runnable run = () -> {
            String q = query.getText() == null ? "" : query.getText().toLowerCase().trim();
            List<String> hits = new ArrayList<>();
            if (!q.isEmpty()) {
                for (String topic : topics) {
                    if (corpus.get(topic).contains(q)) hits.add(topic);
                }
            }
            results.getItems().setAll(hits);
            summary.setText(q.isEmpty() ? ""
                    : (hits.isEmpty() ? "No topic contains \"" + query.getText().trim() + "\""
                       : hits.size() == 1 ? "1 topic" : hits.size() + " topics"));
        };
        searchButton.setOnAction(e -> run.run());
        query.setOnAction(e -> run.run());

        results.getSelectionModel().selectedItemProperty().addListener((obs, prev, topic) -> {
            if (topic != null) navigateTo(topic);
        });
        results.setOnMouseClicked(e -> {
            String topic = results.getSelectionModel().getSelectedItem();
            if (topic != null) navigateTo(topic);
        });

        HBox searchRow = new HBox(6, query, searchButton);
        HBox.setHgrow(query, Priority.ALWAYS);
        VBox pane = new VBox(8, searchRow, summary, results);
        VBox.setVgrow(results, Priority.ALWAYS);
        pane.setPadding(new Insets(8));
        return new Tab("Search", pane);
    }

    // Every topic title, in section order
    private static List<String> collectTopics(LinkedHashMap<String, List<String>> sections) {
        // LinkedHashMap iteration keeps the sections in insertion order, and each section's topics
        // keep their list order.
        List<String> topics = new ArrayList<>();
        for (List<String> group : sections.values()) topics.addAll(group);
        return topics;
    }

    // ---- Navigation ---------------------------------------------------------

    // The HTML a given topic opens on; null means the home page
    private String resolveHtml(String topic) {
        if (topic == null) return homeTitle;
        String embedded = topicOverrides.get(topic);
        // An override wins even when the resolver could supply HTML for the same title.
        return embedded != null ? embedded : titleResolver.apply(topic);
    }

    private void navigateTo(String title) {
        // The home page's null title becomes "" so history entries can be compared with equals.
        String entry = title == null ? "" : title;
        // Re-opening the topic we are already on should not grow the history
        if (historyIndex >= 0 && historyIndex < history.size()
                && history.get(historyIndex).equals(entry)) {
            showTopic(title);
            return;
        }
        // With history [home, A, B] and index 1 after Back, opening C removes B and gives [home,
        // A, C] with index 2.
        while (history.size() > historyIndex + 1) {   // a new navigation cuts the forward trail
            history.remove(history.size() - 1);
        }
        history.add(entry);
        historyIndex = history.size() - 1;
        showTopic(title);
    }

    private void go(int delta) {
        int target = historyIndex + delta;
        // Out-of-range moves are ignored, matching the disabled button at either end of the
        // history.
        if (target < 0 || target >= history.size()) return;
        historyIndex = target;
        String entry = history.get(target);
        // Maps the stored "" back to null so resolveHtml returns the home page.
        showTopic(entry.isEmpty() ? null : entry);
    }

    private void showTopic(String title) {
        contentScroll.setContent(HtmlRenderer.render(resolveHtml(title)));
        // Each newly shown topic starts scrolled to the top.
        contentScroll.setVvalue(0);
        statusLabel.setText(title == null ? "Home" : title);
        // At index 0 Back is disabled; at the last entry, index size - 1, Forward is disabled.
        backButton.setDisable(historyIndex <= 0);
        forwardButton.setDisable(historyIndex >= history.size() - 1);
        selectInTree(title);
    }

    // Highlights a topic in the contents tree without firing navigation back
    private void selectInTree(String title) {
        if (contentsTree == null) return;
        syncingTree = true;
        try {
            // The home page has no tree row, so the selection is cleared; the finally block still
            // resets the flag on this early return.
            if (title == null) { contentsTree.getSelectionModel().clearSelection(); return; }
            for (TreeItem<String> section : contentsTree.getRoot().getChildren()) {
                for (TreeItem<String> leaf : section.getChildren()) {
                    // Selects the first matching leaf and expands its section; a title not found
                    // in the tree leaves the previous selection in place.
                    if (leaf.getValue().equals(title)) {
                        section.setExpanded(true);
                        contentsTree.getSelectionModel().select(leaf);
                        return;
                    }
                }
            }
        } finally {
            syncingTree = false;
        }
    }

    // Prints the topic currently open
    private void print() {
        // Nothing is printed unless the pane holds a rendered topic.
        if (!(contentScroll.getContent() instanceof VBox)) return;
        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob gives null when no printer is available, and a cancelled dialog also
        // stops here.
        if (job == null || !job.showPrintDialog(stage)) return;

        // A fresh render of the topic, scaled down to fit the printer's page width
        VBox print = HtmlRenderer.render(resolveHtml(!history.isEmpty() && !history.get(historyIndex).isEmpty()
                ? history.get(historyIndex) : null));
        double printableWidth = job.getJobSettings().getPageLayout().getPrintableWidth();
        double contentWidth = 760;
        print.setPrefWidth(contentWidth);
        // Gives the copy a scene of its own so applyCss and layout can size it; the Scene object
        // is not kept.
        new Scene(print);
        print.applyCss();
        print.layout();
        // A 540-point printable width gives 540 / 760 ≈ 0.71; a page wider than 760 is capped at
        // 1.0, so content is never enlarged.
        double factor = Math.min(1.0, printableWidth / contentWidth);
        print.getTransforms().add(new Scale(factor, factor));
        // The job is ended only when the page printed successfully.
        if (job.printPage(print)) job.endJob();
    }
}
