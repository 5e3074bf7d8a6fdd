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
 * CandleTooltip affiche les informations OHLCV d'une bougie au survol.
 */
public class CandleTooltip extends VBox {

    /**
     * Time between startHoverDelay and the tooltip appearing.
     */
    private static final double HOVER_DELAY_SECONDS = 2.0;
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    // Position offset from cursor
    private static final double OFFSET_X = 10;
    private static final double OFFSET_Y = 10;

    // Styling constants - Light theme
    private static final Color BACKGROUND_COLOR = Color.WHITE;
    private static final Color BORDER_COLOR = Color.rgb(160, 160, 160);
    private static final Color TEXT_COLOR = Color.BLACK;

    // UI Components
    private final Label dateLabel;
    private final Label openLabel;
    private final Label highLabel;
    private final Label lowLabel;
    private final Label closeLabel;
    private final Label volumeLabel;

    // Timing
    private PauseTransition showDelay;
    private Pane parentPane; // Track parent for bounds checking

    public CandleTooltip() {
        super(3); // spacing between labels

        // Style du tooltip - Light background
        setBackground(new Background(new BackgroundFill(
                BACKGROUND_COLOR,
                new CornerRadii(2),
                Insets.EMPTY)));

        setBorder(new Border(new BorderStroke(
                BORDER_COLOR,
                BorderStrokeStyle.SOLID,
                new CornerRadii(2),
                new BorderWidths(1))));

        setPadding(new Insets(6, 10, 6, 10));

        // Créer les labels
        dateLabel = createLabel("");
        openLabel = createLabel("");
        highLabel = createLabel("");
        lowLabel = createLabel("");
        closeLabel = createLabel("");
        volumeLabel = createLabel("");

        getChildren().addAll(
                dateLabel, openLabel, highLabel, lowLabel, closeLabel, volumeLabel);

        // État initial caché
        setVisible(false);
        setManaged(false); // Ne prend pas d'espace dans le layout
        // Without this, the tooltip sitting near the cursor would take the mouse events meant for
        // the chart beneath it.
        setMouseTransparent(true); // IMPORTANT: ne capture pas les événements souris

        // Timer pour le délai de survol
        showDelay = new PauseTransition(Duration.seconds(HOVER_DELAY_SECONDS));
        // show only changes visibility, so the text must already have been set with updateCandle.
        showDelay.setOnFinished(e -> show());
    }

    /**
     * Met à jour les valeurs OHLCV affichées
     */
    public void updateCandle(LocalDateTime time, double open, double high, double low, double close, long volume) {
        // time must not be null, because formatting it would throw.
        dateLabel.setText(time.format(DATE_FORMATTER));
        openLabel.setText(String.format("Open: %.5f", open));
        highLabel.setText(String.format("High: %.5f", high));
        lowLabel.setText(String.format("Low: %.5f", low));
        closeLabel.setText(String.format("Close: %.5f", close));
        volumeLabel.setText(String.format("Volume: %d", volume));
    }

    /**
     * Met à jour les valeurs sans volume
     */
    public void updateCandle(LocalDateTime time, double open, double high, double low, double close) {
        // The volume line then reads "Volume: 0".
        updateCandle(time, open, high, low, close, 0);
    }

    /**
     * Démarre le timer de survol (2s avant affichage)
     */
    public void startHoverDelay() {
        // Repeated calls while hidden restart the countdown, so the tooltip appears only after 2 s
        // without a new call. Calls made while it is visible are ignored.
        if (!isVisible()) { // Ne pas redémarrer si déjà visible
            showDelay.playFromStart();
        }
    }

    /**
     * Annule le timer sans cacher le tooltip
     */
    public void cancelHoverDelay() {
        // A tooltip that is already showing stays shown.
        showDelay.stop();
    }

    /**
     * Cache immédiatement le tooltip
     */
    public void hideNow() {
        showDelay.stop();
        hide();
    }

    /**
     * Position le tooltip près du curseur
     */
    public void positionAt(double mouseX, double mouseY) {
        // Obtenir le parent si pas encore fait
        if (parentPane == null && getParent() instanceof Pane) {
            // Cached on the first call; later calls keep measuring against this Pane.
            parentPane = (Pane) getParent();
        }

        if (parentPane == null) {
            // Pas de parent, positionner simplement
            setLayoutX(mouseX + OFFSET_X);
            setLayoutY(mouseY + OFFSET_Y);
            return;
        }

        // Appliquer CSS et layout pour obtenir les dimensions
        applyCss();
        layout();

        // While hidden and unmanaged, the parent does not size this box, so width and height can
        // still be 0 here despite the layout pass.
        double tooltipWidth = getWidth();
        double tooltipHeight = getHeight();

        // Si les dimensions sont 0 (pas encore layouté), utiliser des valeurs approximatives
        if (tooltipWidth == 0) {
            tooltipWidth = 150; // valeur approximative
        }
        if (tooltipHeight == 0) {
            tooltipHeight = 100; // valeur approximative
        }

        double parentWidth = parentPane.getWidth();
        double parentHeight = parentPane.getHeight();

        // Position par défaut (inline)
        double x = mouseX + OFFSET_X;
        double y = mouseY + OFFSET_Y;

        // Ajuster si hors limites
        if (x + tooltipWidth > parentWidth) {
            // Flips to the cursor's left when it would overflow. With parent width 800, mouse x
            // 700 and tooltip width 150: 710 + 150 > 800, so x = 540.
            x = mouseX - tooltipWidth - OFFSET_X;
        }
        if (y + tooltipHeight > parentHeight) {
            y = mouseY - tooltipHeight - OFFSET_Y;
        }

        // S'assurer que reste dans les limites
        if (x < 0)
            x = OFFSET_X;
        if (y < 0)
            y = OFFSET_Y;

        // x and y are never negative here, but a box larger than the parent can still run past its
        // right or bottom edge.
        setLayoutX(x);
        setLayoutY(y);
    }

    private Label createLabel(String text) {
        Label label = new Label(text);
        label.setTextFill(TEXT_COLOR);
        label.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
        return label;
    }

    private void show() {
        setVisible(true);
        // Managed only while visible, so a hidden tooltip takes no space in the parent's layout.
        setManaged(true);
    }

    private void hide() {
        setVisible(false);
        setManaged(false);
    }
}
