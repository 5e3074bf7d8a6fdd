package com.zalronix.chart.simple;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * A one-line strip of O/H/L/C values followed by indicator text. Value updates are wrapped in
 * Platform.runLater, so callers on any thread are handled and the fields are written on the JavaFX
 * thread.
 */
public class OhlcDisplayPanel extends HBox {

    // Labels pour OHLC
    private Label openLabel;
    private Label highLabel;
    private Label lowLabel;
    private Label closeLabel;
    private Label openValueLabel;
    private Label highValueLabel;
    private Label lowValueLabel;
    private Label closeValueLabel;

    // Label pour les valeurs des indicateurs
    private Label indicatorValuesLabel;

    // État actuel
    private String currentSymbol = "";
    private double lastClose = 0;

    // Couleurs selon le thème (light theme)
    private static final String LABEL_COLOR = "#666666";
    private static final String VALUE_COLOR = "#333333";
    private static final String UP_COLOR = "#26A69A"; // Vert pour les hausses
    private static final String DOWN_COLOR = "#EF5350"; // Rouge pour les baisses
    private static final String PANEL_BG = "rgba(255, 255, 255, 0.9)"; // Fond blanc semi-transparent

    /**
     * Constructeur
     */
    public OhlcDisplayPanel() {
        super();
        initializePanel();
    }

    /**
     * Initialise le panel avec son style et ses composants
     */
    private void initializePanel() {
        // Style du panel
        setSpacing(4);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(0, 0, 0, 0));
        // Starts transparent; setBackgroundColor later replaces this whole style string.
        setStyle("-fx-background-color: transparent;" +
                "-fx-border-width: 0;" + // Pas de bordures
                "-fx-font-family: 'Segoe UI', Arial, sans-serif;");

        // Créer les labels
        openLabel = createLabel("O:", LABEL_COLOR, false);
        openValueLabel = createLabel("0.00000", VALUE_COLOR, false);

        highLabel = createLabel("H:", LABEL_COLOR, false);
        // High is always shown in the up colour and low in the down colour; only close changes
        // colour.
        highValueLabel = createLabel("0.00000", UP_COLOR, false);

        lowLabel = createLabel("L:", LABEL_COLOR, false);
        lowValueLabel = createLabel("0.00000", DOWN_COLOR, false);

        closeLabel = createLabel("C:", LABEL_COLOR, false);
        closeValueLabel = createLabel("0.00000", VALUE_COLOR, false);

        // Créer le label des indicateurs (ajouté à la fin)
        indicatorValuesLabel = createLabel("", LABEL_COLOR, false);
        indicatorValuesLabel.setStyle("-fx-text-fill: " + LABEL_COLOR + ";" +
                "-fx-font-size: 10px;" +
                "-fx-font-weight: normal;" +
                "-fx-padding: 0 0 0 12;"); // Padding à gauche

        // Ajouter tous les composants
        getChildren().addAll(
                openLabel, openValueLabel,
                highLabel, highValueLabel,
                lowLabel, lowValueLabel,
                closeLabel, closeValueLabel,
                indicatorValuesLabel
        );
    }

    /**
     * Crée un label stylé
     */
    private Label createLabel(String text, String color, boolean bold) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: " + color + ";" +
                "-fx-font-size: 11px;" +
                "-fx-font-weight: " + (bold ? "bold" : "normal") + ";");
        return label;
    }

    /**
     * Met à jour les valeurs OHLC affichées
     * 
     * @param symbol Le symbole tradé
     * @param open   Prix d'ouverture
     * @param high   Prix le plus haut
     * @param low    Prix le plus bas
     * @param close  Prix de clôture
     */
    public void updateOHLC(String symbol, double open, double high, double low, double close) {
        // Runs later on the JavaFX thread, so getSymbol called right after this may still return
        // the old symbol.
        Platform.runLater(() -> {
            // Mettre à jour le symbole
            this.currentSymbol = symbol;

            // Déterminer le format selon la valeur
            String format = getFormatForPrice(close);

            // Mettre à jour les valeurs
            openValueLabel.setText(String.format(format, open));
            highValueLabel.setText(String.format(format, high));
            lowValueLabel.setText(String.format(format, low));
            closeValueLabel.setText(String.format(format, close));

            // Appliquer la couleur au close selon la direction
            if (close >= open) {
                closeValueLabel.setStyle("-fx-text-fill: " + UP_COLOR + ";" +
                        "-fx-font-size: 11px;" +
                        "-fx-font-weight: normal;");
            } else {
                closeValueLabel.setStyle("-fx-text-fill: " + DOWN_COLOR + ";" +
                        "-fx-font-size: 11px;" +
                        "-fx-font-weight: normal;");
            }

            // Sauvegarder le dernier close
            this.lastClose = close;
        });
    }

    /**
     * Met à jour uniquement le symbole
     */
    public void setSymbol(String symbol) {
        Platform.runLater(() -> {
            this.currentSymbol = symbol;
        });
    }

    /**
     * Détermine le format d'affichage selon la valeur du prix
     */
    private String getFormatForPrice(double price) {
        // Precision falls as magnitude rises. Negative prices fall through to the five-decimal
        // branch.
        if (price >= 1000) {
            return "%.2f"; // 2 décimales pour les gros prix
        } else if (price >= 100) {
            return "%.3f"; // 3 décimales
        } else if (price >= 1) {
            return "%.4f"; // 4 décimales
        } else {
            return "%.5f"; // 5 décimales pour les petits prix (forex)
        }
    }

    /**
     * Méthode pour ajouter/mettre à jour les valeurs des indicateurs
     * 
     * @param indicatorText Texte formaté avec les valeurs des indicateurs (ex:
     *                      "MA14: 1.2345 | RSI: 65.4")
     */
    public void updateIndicatorValues(String indicatorText) {
        Platform.runLater(() -> {
            if (indicatorValuesLabel != null) {
                // null clears the label.
                indicatorValuesLabel.setText(indicatorText != null ? indicatorText : "");
            }
        });
    }

    /**
     * Obtient le symbole actuel
     */
    public String getSymbol() {
        // Reads on the caller's thread and reflects only the runLater updates that have already
        // run.
        return currentSymbol;
    }

    /**
     * Affiche le panel
     */
    public void show() {
        // Unlike the value updates, show, hide and isShowing act immediately. Once the panel is in
        // a live scene, they must be called on the JavaFX thread.
        setVisible(true);
        setManaged(true);
    }

    /**
     * Cache le panel
     */
    public void hide() {
        setVisible(false);
        setManaged(false);
    }

    /**
     * Vérifie si le panel est visible
     */
    public boolean isShowing() {
        return isVisible();
    }

    /**
     * Efface les valeurs affichées
     */
    public void clear() {
        Platform.runLater(() -> {
            // Only the placeholder text is restored. The close colour and the indicator text keep
            // their last values.
            openValueLabel.setText("0.00000");
            highValueLabel.setText("0.00000");
            lowValueLabel.setText("0.00000");
            closeValueLabel.setText("0.00000");
        });
    }

    /**
     * Configure le panel pour un thème
     * 
     * @param backgroundColor Couleur de fond (avec alpha supporté)
     */
    public void setBackgroundColor(Color backgroundColor) {
        // Convertir la couleur JavaFX en RGBA string pour supporter l'alpha
        String colorString = String.format(java.util.Locale.ROOT, "rgba(%d, %d, %d, %.2f)",
                (int) (backgroundColor.getRed() * 255),
                (int) (backgroundColor.getGreen() * 255),
                (int) (backgroundColor.getBlue() * 255),
                backgroundColor.getOpacity());

        // Replaces the whole inline style from initializePanel and adds a bottom border. Colour
        // channels are truncated, so a red of 0.5 becomes 127.
        setStyle("-fx-background-color: " + colorString + ";" +
                "-fx-border-color: #E0E0E0;" +
                "-fx-border-width: 0 0 1 0;" + // Bordure en bas uniquement
                "-fx-font-family: 'Segoe UI', Arial, sans-serif;");
    }

    /**
     * Configure la couleur du texte
     */
    public void setTextColor(Color textColor) {
        String colorHex = toHexString(textColor);
        // Only the open value takes this colour. Its style is replaced outright, dropping the
        // font-weight set by createLabel. textColor must not be null.
        openValueLabel.setStyle("-fx-text-fill: " + colorHex + "; -fx-font-size: 11px;");
    }

    /**
     * Convertit une couleur JavaFX en string hex
     */
    private String toHexString(Color color) {
        // Opacity is dropped, so Color.WHITE at any alpha gives "#FFFFFF".
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }
}
