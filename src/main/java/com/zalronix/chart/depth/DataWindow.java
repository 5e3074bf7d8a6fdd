package com.zalronix.chart.depth;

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

/**
 * Stand-alone "Data Window".
 *
 * <p>It shows a table of a bar's data: date, OHLC values,
 * volume, spread and a list of active indicators. The window is non-modal.
 *
 * <p>Call {@link #setValues(LocalDateTime, double, double, double, double, long, double, List)}
 * to update the displayed data.
 */
public class DataWindow extends Stage {

    // === Data ===
    private final String name;              // Symbol (e.g. "EURUSD")
    /**
     * Clamped to at least 0 in the constructor and in setDecimals. It sets both the price pattern
     * and the spread scale.
     */
    private int decimals;                   // Number of price decimals
    private Window owner;                   // Owning window

    // === UI ===
    private final Label dateLabel = createValueLabel();
    private final Label openLabel = createValueLabel();
    private final Label highLabel = createValueLabel();
    private final Label lowLabel = createValueLabel();
    private final Label closeLabel = createValueLabel();
    private final Label volumeLabel = createValueLabel();
    private final Label spreadLabel = createValueLabel();
    private final VBox indicatorsBox = new VBox(2);

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Creates a new Data Window.
     *
     * @param name     Symbol name displayed at the top of the window.
     * @param decimals Number of decimals used for price values (e.g. 5 for EURUSD).
     * @param owner    Owning window used for positioning (may be {@code null}).
     */
    public DataWindow(String name, int decimals, Window owner) {
        // The delegated constructor runs initializeUI(), which calls initModality, before
        // initOwner here. Both calls must happen before the stage is first shown.
        this(name, decimals);
        setOwner(owner);
    }

    public DataWindow(String name, int decimals) {
        // A null name becomes "", so the title and the header label never show "null".
        this.name = name != null ? name : "";
        // A negative value is treated as 0. Prices then format without a decimal point and the
        // spread is not scaled.
        this.decimals = Math.max(0, decimals);
        initializeUI();
    }

    // ========== INITIALIZATION ==========

    private void initializeUI() {
        setTitle("Data Window — " + this.name);
        setResizable(true);
        setMinWidth(240);
        setMinHeight(300);
        initModality(Modality.NONE);

        VBox root = new VBox(0);
        root.setStyle("-fx-background-color: #FFFFFF;");

        // Title bar (symbol)
        Label titleLabel = new Label(this.name);
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setAlignment(Pos.CENTER_LEFT);
        titleLabel.setPadding(new Insets(8, 12, 8, 12));
        titleLabel.setStyle(
                "-fx-background-color: #2C3E50; -fx-text-fill: white; " +
                "-fx-font-size: 13px; -fx-font-weight: bold;"
        );

        // Data grid
        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(6);
        grid.setPadding(new Insets(10, 12, 10, 12));
        // Rows are placed in the order the add calls run. Reordering the calls reorders the table.
        int r = 0;
        addRow(grid, r++, "Date", dateLabel);
        addRow(grid, r++, "Open", openLabel);
        addRow(grid, r++, "High", highLabel);
        addRow(grid, r++, "Low", lowLabel);
        addRow(grid, r++, "Close", closeLabel);
        addRow(grid, r++, "Volume", volumeLabel);
        addRow(grid, r++, "Spread", spreadLabel);

        // Indicators section header
        Label indLabel = new Label("Indicators");
        indLabel.setStyle("-fx-text-fill: #7F8C8D; -fx-font-size: 11px; -fx-font-weight: bold;");
        indLabel.setPadding(new Insets(4, 12, 2, 12));

        indicatorsBox.setPadding(new Insets(0, 12, 10, 12));

        VBox content = new VBox(0, titleLabel, grid, new Separator(), indLabel, indicatorsBox);
        ScrollPane scroll = new ScrollPane(content);
        // Stretches the content to the viewport width so the growing value column can right-align
        // its text.
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: #FFFFFF; -fx-background-color: #FFFFFF;");
        root.getChildren().add(scroll);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        Scene scene = new Scene(root, 260, 360);
        setScene(scene);
    }

    private static Label createValueLabel() {
        Label l = new Label("—");
        l.setStyle("-fx-text-fill: #2C3E50; -fx-font-size: 12px; " +
                   "-fx-font-family: 'Consolas','Courier New',monospace;");
        return l;
    }

    private void addRow(GridPane grid, int row, String nameText, Label value) {
        Label nameLabel = new Label(nameText);
        nameLabel.setStyle("-fx-text-fill: #7F8C8D; -fx-font-size: 12px;");
        // The value label fills its column, grows with the window and right-aligns its text, so
        // numbers line up at the right edge.
        value.setMaxWidth(Double.MAX_VALUE);
        value.setAlignment(Pos.CENTER_RIGHT);
        GridPane.setHgrow(value, Priority.ALWAYS);
        grid.add(nameLabel, 0, row);
        grid.add(value, 1, row);
    }

    // ========== PUBLIC API ==========

    /** The price decimals of the symbol whose values come next (the window shows one chart's bar, then another's). */
    public void setDecimals(int decimals) {
        this.decimals = Math.max(0, decimals);
    }

    /**
     * Updates all values displayed in the window.
     *
     * @param date           Bar timestamp (may be {@code null}).
     * @param open           Open price.
     * @param high           High price.
     * @param low            Low price.
     * @param close          Close price.
     * @param volume         Volume.
     * @param spread         Spread as a price difference; shown in points (multiplied by 10^{@code decimals}).
     * @param enabledMetrics List of active indicators (e.g. "EMA(20): 1.08423").
     */
    public void setValues(LocalDateTime date,
                          double open, double high, double low, double close,
                          long volume, double spread,
                          List<String> enabledMetrics) {
        // The pattern depends only on decimals, so every call with the same decimals builds the same format.
        DecimalFormat pf = createPriceFormat();

        dateLabel.setText(date != null ? DATE_FORMAT.format(date) : "—");
        openLabel.setText(pf.format(open));
        highLabel.setText(pf.format(high));
        lowLabel.setText(pf.format(low));
        closeLabel.setText(pf.format(close));
        volumeLabel.setText(String.valueOf(volume));
        // Converts a price difference to points. For example, 0.00012 with decimals 5 gives 12.
        // Rounding absorbs floating error such as 11.9999999.
        long spreadLong = Math.round(spread * Math.pow(10, decimals));
        spreadLabel.setText(String.valueOf(spreadLong));

        // Indicators
        indicatorsBox.getChildren().clear();
        if (enabledMetrics != null) {
            for (String m : enabledMetrics) {
                Label ml = new Label(m);
                ml.setStyle("-fx-text-fill: #2C3E50; -fx-font-size: 12px;");
                indicatorsBox.getChildren().add(ml);
            }
        }
        // A null or empty list shows a single "(none)" placeholder instead of an empty section.
        if (indicatorsBox.getChildren().isEmpty()) {
            Label noInd = new Label("(none)");
            noInd.setStyle("-fx-text-fill: #BDC3C7; -fx-font-size: 11px;");
            indicatorsBox.getChildren().add(noInd);
        }
    }

    private DecimalFormat createPriceFormat() {
        // decimals 5 gives "0.00000" and decimals 0 gives "0", with no trailing point.
        // DecimalFormat uses the default locale's symbols and rounds half-even.
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append(".");
            for (int i = 0; i < decimals; i++) pattern.append("0");
        }
        return new DecimalFormat(pattern.toString());
    }

    // ==================== POSITIONING ====================

    /**
     * Sets the owning window and uses it to position
     * the Data Window relative to it whenever the window is shown.
     */
    private void setOwner(Window owner) {
        this.owner = owner;
        if (owner != null) {
            // If initOwner throws, the window stays unowned, but the shown handler below is still
            // registered and positions it against owner.
            try {
                initOwner(owner);
            } catch (Exception ex) {
                // owner could not be set; keep stand-alone
            }
            // Deferred so positioning runs after the stage has been shown and sized.
            setOnShown(e -> Platform.runLater(this::positionWindow));
        }
    }

    private void positionWindow() {
        if (owner == null) return;
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        // Uses the minimum size when the current size is smaller.
        double w = Math.max(getWidth(), getMinWidth());
        double h = Math.max(getHeight(), getMinHeight());
        // Places the window at a fixed offset of 70 to the right of and 90 below the owner's
        // top-left corner.
        double x = owner.getX() + 70;
        double y = owner.getY() + 90;
        // Clamps to the primary screen only. The right and bottom checks run last, so a window
        // larger than the screen can start off the left or top edge. For example, with a screen
        // from 0 to 1920 and w of 260, x 1870 becomes 1650.
        if (x < screenBounds.getMinX()) x = screenBounds.getMinX() + 10;
        if (y < screenBounds.getMinY()) y = screenBounds.getMinY() + 10;
        if (x + w > screenBounds.getMaxX()) x = screenBounds.getMaxX() - w - 10;
        if (y + h > screenBounds.getMaxY()) y = screenBounds.getMaxY() - h - 10;
        setX(x);
        setY(y);
        toFront();
    }
}
