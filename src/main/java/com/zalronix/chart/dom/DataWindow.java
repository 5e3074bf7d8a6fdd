/*
 * A non-modal floating window shows the values of one chart bar: date, open, high, low and close
 * prices, volume, spread in points and a list of indicator text lines. The constructor builds the
 * header, a two-column grid of captions and value labels, and a scrollable indicator area once.
 * Each later call to update only rewrites the label texts and rebuilds the indicator list. When an
 * owner window is given, the stage is attached to it and, once shown, moved to an offset from the
 * owner that is kept inside the primary screen's visual bounds.
 */
package com.zalronix.chart.dom;

import com.zalronix.ui.UiHelper;
import com.zalronix.ui.UiTranslator;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Data Window — shows OHLCV, spread and indicator values of a bar.
 * Small floating window placed next to its owner.
 */
public class DataWindow extends Stage {

    private final String symbol;
    /**
     * Number of price decimals, never negative; it drives both the price format and the scaling of
     * spread into points.
     */
    private final int decimals;
    /**
     * Stays null when the two-argument constructor is used, and reposition then does nothing.
     */
    private Window owner;

    // Labels
    private final Label dateLabel = createValueLabel();
    /**
     * Each value label shows a dash until the first update call; initializeUI places these same
     * instances into the grid.
     */
    private final Label openLabel = createValueLabel();
    private final Label highLabel = createValueLabel();
    private final Label lowLabel = createValueLabel();
    private final Label closeLabel = createValueLabel();
    private final Label volumeLabel = createValueLabel();
    private final Label spreadLabel = createValueLabel();
    /**
     * Holds one label per indicator line, with 2 px spacing, and is emptied and refilled on every
     * update.
     */
    private final VBox indicatorBox = new VBox(2);

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    public DataWindow(String symbol, int decimals, Window owner) {
        // The UI is built first, so the minimum sizes that reposition reads are already set when
        // the owner is attached.
        this(symbol, decimals);
        attachOwner(owner);
    }

    public DataWindow(String symbol, int decimals) {
        this.symbol = symbol == null ? "" : symbol;
        // A negative count becomes 0, which gives an integer-only price pattern and a spread scale
        // factor of 1.
        this.decimals = Math.max(0, decimals);
        initializeUI();
    }

    private void initializeUI() {
        setTitle("Data Window");
        setResizable(true);
        setMinWidth(300);
        setMinHeight(300);
        // Modality can only be set before the stage is shown; NONE leaves the owner and other
        // windows usable.
        initModality(Modality.NONE);

        VBox root = new VBox();
        root.getStyleClass().add("bs-root");

        HBox header = UiHelper.createHeader("Data Window", symbol, "\u2261");
        // Header title labels are found by the .bs-title style class and passed to
        // UiTranslator.markSkip, as update does for the indicator labels.
        for (Node node : header.lookupAll(".bs-title")) {
            if (node instanceof Label) {
                UiTranslator.markSkip((Label) node);
            }
        }

        // ── Data Grid ─────────────────────────────────────────────────────────
        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(6);
        grid.setPadding(new Insets(12, 14, 10, 14));

        // The post-increment puts Date in row 0 and Spread in row 6; a new field is added by
        // inserting a call at the wanted position.
        int row = 0;
        addRow(grid, row++, "Date",   dateLabel);
        addRow(grid, row++, "Open",   openLabel);
        addRow(grid, row++, "High",   highLabel);
        addRow(grid, row++, "Low",    lowLabel);
        addRow(grid, row++, "Close",  closeLabel);
        addRow(grid, row++, "Volume", volumeLabel);
        addRow(grid, row++, "Spread", spreadLabel);

        // ── Indicators Section ────────────────────────────────────────────────
        Label indTitle = UiHelper.createSectionTitle("Indicators");
        indTitle.setPadding(new Insets(6, 14, 4, 14));

        indicatorBox.setPadding(new Insets(0, 14, 12, 14));

        VBox content = new VBox(0, grid, new Separator(), indTitle, indicatorBox);
        content.getStyleClass().add("bs-root");

        ScrollPane scroll = new ScrollPane(content);
        // Stretching the content to the viewport width keeps the right-aligned values at the right
        // edge instead of next to their captions.
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff; -fx-background-insets: 0; -fx-padding: 0;");

        root.getChildren().addAll(header, scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        // The initial 340x400 size is above the 300x300 minimum set earlier.
        Scene scene = new Scene(root, 340, 400);
        UiHelper.applyTheme(scene);
        setScene(scene);
    }

    private static Label createValueLabel() {
        Label l = new Label("—");
        l.setStyle("-fx-text-fill: #16202c; -fx-font-size: 12px; -fx-font-weight: bold; " +
                "-fx-font-family: 'Consolas','Courier New',monospace;");
        return l;
    }

    private void addRow(GridPane grid, int row, String labelText, Label valueLabel) {
        Label l = new Label(labelText);
        l.getStyleClass().add("bs-lbl");
        // An unbounded max width, together with horizontal grow and right alignment, lets each
        // value fill the second column and line up on its right edge.
        valueLabel.setMaxWidth(Double.MAX_VALUE);
        valueLabel.setAlignment(Pos.CENTER_RIGHT);
        GridPane.setHgrow(valueLabel, Priority.ALWAYS);
        grid.add(l, 0, row);
        grid.add(valueLabel, 1, row);
    }

    /**
     * Update data window with current bar values.
     */
    public void update(LocalDateTime date, double open, double high, double low, double close,
                       long volume, double spread, List<String> indicatorTexts) {
        // The format is rebuilt on every call from decimals; with decimals 5 it is "0.00000", so
        // 1.2345 shows as "1.23450".
        DecimalFormat fmt = buildDecimalFormat();
        dateLabel.setText(date != null ? DATE_FORMAT.format(date) : "—");
        openLabel.setText(fmt.format(open));
        highLabel.setText(fmt.format(high));
        lowLabel.setText(fmt.format(low));
        closeLabel.setText(fmt.format(close));
        volumeLabel.setText(String.valueOf(volume));
        // Spread becomes points by multiplying by 10^decimals and rounding; for example, 0.00012
        // with decimals 5 gives 12.
        long spreadPts = Math.round(spread * Math.pow(10, decimals));
        spreadLabel.setText(String.valueOf(spreadPts));

        // Rebuild indicator section
        indicatorBox.getChildren().clear();
        if (indicatorTexts != null) {
            for (String text : indicatorTexts) {
                Label il = new Label(text);
                il.setStyle("-fx-text-fill: #16202c; -fx-font-size: 12px;");
                UiTranslator.markSkip(il);
                indicatorBox.getChildren().add(il);
            }
        }
        // A grey "(none)" placeholder appears when the list is null or empty; empty strings inside
        // the list still get their own labels.
        if (indicatorBox.getChildren().isEmpty()) {
            Label empty = new Label("(none)");
            empty.setStyle("-fx-text-fill: #9aa7b6; -fx-font-size: 11px;");
            indicatorBox.getChildren().add(empty);
        }
    }

    private DecimalFormat buildDecimalFormat() {
        // With decimals 0 the pattern stays "0", so prices are rounded to whole numbers under
        // DecimalFormat's default half-even rounding.
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append(".");
            for (int i = 0; i < decimals; i++) pattern.append("0");
        }
        return new DecimalFormat(pattern.toString());
    }

    // ── Window Positioning ────────────────────────────────────────────────────
    private void attachOwner(Window owner) {
        this.owner = owner;
        if (owner != null) {
            // initOwner throws if the stage is already showing; the exception is ignored, and the
            // positioning handler is still installed.
            try { initOwner(owner); } catch (Exception ignored) {}
            // Positioning is deferred with runLater until after the window is shown, so getWidth
            // and getHeight reflect the laid-out size.
            setOnShown(e -> Platform.runLater(this::reposition));
        }
    }

    private void reposition() {
        if (owner == null) return;
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // The minimum size is used when the current size is smaller, for example before layout has
        // run.
        double w = Math.max(getWidth(), getMinWidth());
        double h = Math.max(getHeight(), getMinHeight());
        double x = owner.getX() + 70;
        double y = owner.getY() + 90;
        // The right and bottom checks run last, so they win. For example, with a screen spanning
        // 0..1920, an owner at x 1800 and w 340, x becomes 1870, which overflows, so x is set to
        // 1920-340-10 = 1570.
        if (x < screenBounds.getMinX()) x = screenBounds.getMinX() + 10;
        if (y < screenBounds.getMinY()) y = screenBounds.getMinY() + 10;
        if (x + w > screenBounds.getMaxX()) x = screenBounds.getMaxX() - w - 10;
        if (y + h > screenBounds.getMaxY()) y = screenBounds.getMaxY() - h - 10;
        setX(x);
        setY(y);
        toFront();
    }
}
