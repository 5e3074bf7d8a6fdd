package com.zalronix.chart.simple;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

/**
 * A simple OHLC data tooltip component that displays candlestick data (time, open, high, low, close, volume)
 * with automatic positioning relative to a parent pane. Features a 2-second delay before showing and
 * supports full mouse transparency.
 */
public class OhlcTooltip extends VBox {

    // Visual configuration constants
    private static final double CORNER_RADIUS = 2.0;
    /**
     * Minute resolution, so seconds are not shown.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");
    private static final double OFFSET = 10.0;
    private static final double PADDING_SIDE = 10.0;
    private static final Color BACKGROUND_COLOR = Color.WHITE;
    private static final Color BORDER_COLOR = Color.rgb(160, 160, 160);
    private static final Color TEXT_COLOR = Color.BLACK;

    // UI components
    private final Label timeLabel;
    private final Label openLabel;
    private final Label highLabel;
    private final Label lowLabel;
    private final Label closeLabel;
    private final Label volumeLabel;

    // Timing and positioning
    private PauseTransition hideTimer;
    private Pane parentPane;

    /**
     * Creates a new OHLC tooltip with default styling and behavior.
     */
    public OhlcTooltip() {
        super(3.0); // Small spacing between text elements

        // Apply styling using JavaFX properties
        setBackground(new Background(new BackgroundFill(
                BACKGROUND_COLOR, new CornerRadii(CORNER_RADIUS), Insets.EMPTY)));

        setBorder(new Border(new BorderStroke(
                BORDER_COLOR, BorderStrokeStyle.SOLID, new CornerRadii(CORNER_RADIUS),
                new BorderWidths(1.0))));

        setPadding(new Insets(6, PADDING_SIDE, 6, PADDING_SIDE));

        // Initialize text labels
        timeLabel = createLabel("");
        openLabel = createLabel("");
        highLabel = createLabel("");
        lowLabel = createLabel("");
        closeLabel = createLabel("");
        volumeLabel = createLabel("");

        getChildren().addAll(timeLabel, openLabel, highLabel, lowLabel, closeLabel, volumeLabel);

        // Set initial state
        setVisible(false);
        // While hidden it is unmanaged, so the parent's layout ignores it; reveal() and hide()
        // always toggle visible and managed together.
        setManaged(false);
        setMouseTransparent(true); // Ignore mouse events

        // Configure 2-second delay timer
        hideTimer = new PauseTransition(Duration.seconds(2.0));
        // Despite its name, this timer's finish is what shows the tooltip.
        hideTimer.setOnFinished(e -> reveal());
    }

    /**
     * Sets the OHLC data to display in the tooltip.
     *
     * @param time   The timestamp for the candlestick
     * @param open   The opening price
     * @param high   The highest price
     * @param low    The lowest price
     * @param close  The closing price
     * @param volume The volume (optional, pass 0 if not available)
     */
    public void setData(LocalDateTime time, double open, double high, double low, double close, long volume) {

        // A null time throws here, before any label is updated.
        timeLabel.setText(time.format(DATE_FORMAT));
        // %.5f uses the default locale, so the decimal separator may be a comma.
        openLabel.setText(String.format("Open: %.5f", open));
        highLabel.setText(String.format("High: %.5f", high));
        lowLabel.setText(String.format("Low: %.5f", low));
        closeLabel.setText(String.format("Close: %.5f", close));
        // A volume of 0 shows as "Volume: 0"; a missing value looks the same as a real zero.
        volumeLabel.setText(String.format("Volume: %d", volume));
    }

    /**
     * Convenience method for setting data without volume information.
     */
    public void setData(LocalDateTime time, double open, double high, double low, double close) {
        setData(time, open, high, low, close, 0L);
    }

    /**
     * Schedules the tooltip to show after the configured delay.
     * If the tooltip is already visible, this has no effect.
     */
    public void scheduleShow() {
        if (!isVisible()) {
            // Restarting from the start on every call pushes the reveal back, so repeated calls
            // (for example on each mouse move) only show the tooltip once they stop for the full 2
            // seconds.
            hideTimer.playFromStart();
        }
    }

    /**
     * Immediately cancels any scheduled show operation.
     * The tooltip will not appear even after the delay period.
     */
    public void cancelScheduledShow() {
        // Only stops a pending reveal; a tooltip that is already visible stays shown.
        hideTimer.stop();
    }

    /**
     * Immediately cancels the scheduled show and hides the tooltip.
     */
    public void cancelAndHide() {
        hideTimer.stop();
        hide();
    }

    /**
     * Positions the tooltip near the specified coordinates.
     * The tooltip will be automatically adjusted to stay within the parent pane bounds.
     *
     * @param x X coordinate relative to the parent pane
     * @param y Y coordinate relative to the parent pane
     */
    public void positionNear(double x, double y) {
        // Get the parent pane if not already set
        if (parentPane == null && getParent() instanceof Pane) {
            // The first Pane parent is cached and never re-read, so moving the tooltip to another
            // parent later keeps clamping against the old one.
            parentPane = (Pane) getParent();
        }

        if (parentPane == null) {
            // If no parent pane, just position relative to the coordinates
            setLayoutX(x + OFFSET);
            setLayoutY(y + OFFSET);
            return;
        }

        // Ensure the tooltip is laid out to get accurate dimensions
        applyCss();
        layout();

        double tooltipWidth = getWidth();
        double tooltipHeight = getHeight();

        // If dimensions aren't available yet, use default sizes
        if (tooltipWidth == 0) tooltipWidth = 150; // reasonable default
        if (tooltipHeight == 0) tooltipHeight = 100; // reasonable default

        double parentWidth = parentPane.getWidth();
        double parentHeight = parentPane.getHeight();

        // Desired position with offset
        double desiredX = x + OFFSET;
        double desiredY = y + OFFSET;

        // Adjust if tooltip would go outside parent bounds
        // Check right edge
        if (desiredX + tooltipWidth > parentWidth) {
            // Position to the left of the cursor
            desiredX = x - tooltipWidth - OFFSET;
        }

        // Check bottom edge
        if (desiredY + tooltipHeight > parentHeight) {
            // Position above the cursor
            desiredY = y - tooltipHeight - OFFSET;
        }

        // Final bounds check - ensure tooltip is not off-screen to the left or top
        if (desiredX < 0) {
            // A flip that runs past the left or top edge is pinned 10 px inside it. A parent
            // narrower than the tooltip can still leave it overflowing on the right.
            desiredX = OFFSET; // Small margin from edge
        }
        if (desiredY < 0) {
            desiredY = OFFSET; // Small margin from edge
        }

        // Apply the calculated position
        setLayoutX(desiredX);
        setLayoutY(desiredY);
    }

    /**
     * Creates a styled label with consistent formatting.
     */
    private Label createLabel(String text) {
        Label label = new Label(text);
        label.setTextFill(TEXT_COLOR);
        label.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
        return label;
    }

    /**
     * Shows the tooltip immediately.
     */
    private void reveal() {
        setVisible(true);
        setManaged(true);
    }

    /**
     * Hides the tooltip immediately.
     */
    private void hide() {
        setVisible(false);
        setManaged(false);
    }
}
