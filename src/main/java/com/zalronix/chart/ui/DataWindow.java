/*
 * A non-modal JavaFX window that shows one bar's date, open, high, low, close, volume, spread and
 * indicator lines for a symbol. The constructor builds the layout and its value labels once. After
 * that, update only rewrites the label text, formatting prices to the given number of decimals.
 * When an owner window is supplied, the window is tied to it and, each time it is shown, placed at
 * an offset from the owner and clamped to the primary screen's visible area.
 */
package com.zalronix.chart.ui;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class DataWindow extends Stage {

    private final String symbol;
    private final int digits;
    /**
     * Stays null when the two-argument constructor is used, which turns positionNearOwnerSafely
     * into a no-op.
     */
    private Window ownerWindow;

    /**
     * These fields are initialized before the constructor body runs, so initializeUI can place
     * them in the grid; update later changes only their text.
     */
    private final Label dateLbl   = makeValueLabel();
    private final Label openLbl   = makeValueLabel();
    private final Label highLbl   = makeValueLabel();
    private final Label lowLbl    = makeValueLabel();
    private final Label closeLbl  = makeValueLabel();
    private final Label volLbl    = makeValueLabel();
    private final Label spreadLbl = makeValueLabel();
    private final VBox  indLabels = new VBox(2);

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    public DataWindow(String symbol, int digits, Window owner) {
        this(symbol, digits);
        attachOwner(owner);
    }

    /**
     * A null symbol becomes an empty string and a negative digits value becomes 0, so priceFormat
     * and the spread scaling never see a negative count.
     */
    public DataWindow(String symbol, int digits) {
        this.symbol = (symbol != null) ? symbol : "";
        this.digits = Math.max(0, digits);
        initializeUI();
    }

    private void initializeUI() {
        setTitle("Data Window — " + symbol);
        setResizable(true);
        setMinWidth(240);
        setMinHeight(300);

        // keep it independent and non-modal
        initModality(Modality.NONE);

        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: #FFFFFF;");

        Label hdr = new Label(symbol);
        hdr.setMaxWidth(Double.MAX_VALUE);
        hdr.setAlignment(Pos.CENTER_LEFT);
        hdr.setPadding(new Insets(8, 12, 8, 12));
        hdr.setStyle("-fx-background-color: #2C3E50; -fx-text-fill: white; " +
                     "-fx-font-size: 13px; -fx-font-weight: bold;");

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(6);
        grid.setPadding(new Insets(10, 12, 10, 12));

        int gr = 0;
        addRow(grid, gr++, "Date",   dateLbl);
        addRow(grid, gr++, "Open",   openLbl);
        addRow(grid, gr++, "High",   highLbl);
        addRow(grid, gr++, "Low",    lowLbl);
        addRow(grid, gr++, "Close",  closeLbl);
        addRow(grid, gr++, "Volume", volLbl);
        // The call order sets the display order; gr is just a running row index starting at 0.
        addRow(grid, gr++, "Spread", spreadLbl);

        Label indHdr = new Label("Indicators");
        indHdr.setStyle("-fx-text-fill: #7F8C8D; -fx-font-size: 11px; -fx-font-weight: bold;");
        indHdr.setPadding(new Insets(4, 12, 2, 12));

        indLabels.setPadding(new Insets(0, 12, 10, 12));

        VBox content = new VBox(0, hdr, grid, new Separator(), indHdr, indLabels);
        // Fitting to width stretches the rows horizontally, while a long indicator list scrolls
        // vertically.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: #FFFFFF; -fx-background-color: #FFFFFF;");

        root.getChildren().add(scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        setScene(new Scene(root, 260, 360));
    }

    private static Label makeValueLabel() {
        Label l = new Label("—");
        l.setStyle("-fx-text-fill: #2C3E50; -fx-font-size: 12px; " +
                   "-fx-font-family: 'Consolas','Courier New',monospace;");
        return l;
    }

    /**
     * The key goes in column 0 and the value in column 1; the value column grows and right-aligns
     * so the numbers line up at the right edge.
     */
    private void addRow(GridPane grid, int row, String key, Label value) {
        Label keyLbl = new Label(key);
        keyLbl.setStyle("-fx-text-fill: #7F8C8D; -fx-font-size: 12px;");
        value.setMaxWidth(Double.MAX_VALUE);
        value.setAlignment(Pos.CENTER_RIGHT);
        GridPane.setHgrow(value, Priority.ALWAYS);
        grid.add(keyLbl, 0, row);
        grid.add(value, 1, row);
    }

    public void update(LocalDateTime dt, double open, double high, double low, double close,
                       long volume, double spread, List<String> indicatorLines) {
        DecimalFormat df = priceFormat();

        dateLbl.setText(dt != null ? FMT.format(dt) : "—");
        openLbl.setText(df.format(open));
        highLbl.setText(df.format(high));
        lowLbl.setText(df.format(low));
        closeLbl.setText(df.format(close));
        volLbl.setText(String.valueOf(volume));

        // Converts a price difference to points, e.g. digits 5 and spread 0.00012 give 0.00012 ×
        // 100000 = 12.0, which is shown as 12; rounding also absorbs results like 11.9999.
        long pointsSpread = Math.round(spread * Math.pow(10, digits));
        spreadLbl.setText(String.valueOf(pointsSpread));

        // The indicator list is rebuilt from scratch on every call; a null or empty list leaves it
        // empty, so the "(none)" placeholder below is added.
        indLabels.getChildren().clear();
        if (indicatorLines != null) {
            for (String line : indicatorLines) {
                Label l = new Label(line);
                l.setStyle("-fx-text-fill: #2C3E50; -fx-font-size: 12px;");
                indLabels.getChildren().add(l);
            }
        }
        if (indLabels.getChildren().isEmpty()) {
            Label none = new Label("(none)");
            none.setStyle("-fx-text-fill: #BDC3C7; -fx-font-size: 11px;");
            indLabels.getChildren().add(none);
        }
    }

    /**
     * Builds the pattern "0" followed by "." and one zero per digit, e.g. digits 3 gives "0.000",
     * so 1.5 prints as "1.500"; digits 0 gives "0" and rounds to whole numbers.
     */
    private DecimalFormat priceFormat() {
        StringBuilder sb = new StringBuilder("0");
        if (digits > 0) {
            sb.append(".");
            for (int i = 0; i < digits; i++) sb.append("0");
        }
        return new DecimalFormat(sb.toString());
    }

    private void attachOwner(Window owner) {
        this.ownerWindow = owner;
        if (owner != null) {
            // initOwner throws once the stage has been shown or already has an owner; that
            // exception is swallowed, leaving the window unowned but still positioned.
            try { initOwner(owner); } catch (Exception ignore) {}
            // runLater defers positioning until the shown-event handling has finished; the handler
            // runs on every show, not just the first.
            setOnShown(e -> Platform.runLater(this::positionNearOwnerSafely));
        }
    }

    private void positionNearOwnerSafely() {
        if (ownerWindow == null) return;

        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Taking at least the minimum size means an unmeasured width of 0 is treated as 240 when
        // clamping.
        double myW = Math.max(getWidth(), getMinWidth());
        double myH = Math.max(getHeight(), getMinHeight());

        // Default: under + right of owner
        double x = ownerWindow.getX() + 70;
        // For example, an owner at (100, 50) places this window at (170, 140).
        double y = ownerWindow.getY() + 90;

        // Clamp to screen bounds
        if (x < screen.getMinX()) x = screen.getMinX() + 10;
        if (y < screen.getMinY()) y = screen.getMinY() + 10;
        // The right and bottom checks run last, so they win when both edges apply; e.g. maxX 1920,
        // width 260 and x 1800 give x = 1650.
        if (x + myW > screen.getMaxX()) x = screen.getMaxX() - myW - 10;
        if (y + myH > screen.getMaxY()) y = screen.getMaxY() - myH - 10;

        setX(x);
        setY(y);

        // Raises the window above the owner after it has been moved.
        toFront();
    }
}
