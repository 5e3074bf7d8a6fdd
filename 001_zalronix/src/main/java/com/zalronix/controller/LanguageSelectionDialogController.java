/*
 * Builds a language picker dialog backed by LanguageManager. initialize reads the current
 * language, sets the title, description and warning labels from an in-class table (falling back to
 * the "en" entry), and adds one radio button per LANGUAGES entry to a single ToggleGroup,
 * preselecting the current code. Each button carries its language code as user data, which
 * getSelectedLanguage reads back; isSelectedLanguageRTL and saveLanguagePreference both build on
 * it and then defer to LanguageManager. initialize must run before either getter, since
 * languageGroup is created there.
 */
package com.zalronix.controller;

import com.zalronix.sound.LanguageManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * Controller for Language Selection Dialog
 * Allows users to choose their preferred language from all available translations.
 *
 * Currently supported languages:
 * - English (en) - LTR
 * - Arabic (ar) - RTL
 * - Turkish (tr) - LTR
 * - French (fr) - LTR
 * - German (de) - LTR
 * - Spanish (es) - LTR
 * - Russian (ru) - LTR
 * - Hindi (hi) - LTR
 */
public class LanguageSelectionDialogController {

    /**
     * Receives the generated radio buttons; it must be injected, since initialize adds to it
     * without a null check.
     */
    @FXML private VBox languageListBox;
    @FXML private Label titleLabel;
    @FXML private Label descriptionLabel;
    @FXML private Label warningLabel;

    /**
     * Ensures only one language can be selected at a time; null until initialize runs.
     */
    private ToggleGroup languageGroup;

    // All supported languages with their native names and RTL status
    private static final Map<String, LanguageInfo> LANGUAGES = new LinkedHashMap<String, LanguageInfo>() {{
        put("en", new LanguageInfo("English", "English", false));
        put("ar", new LanguageInfo("Arabic", "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", true)); // RTL
        put("tr", new LanguageInfo("Turkish", "T\u00fcrk\u00e7e", false));
        put("fr", new LanguageInfo("French", "Fran\u00e7ais", false));
        put("de", new LanguageInfo("German", "Deutsch", false));
        put("es", new LanguageInfo("Spanish", "Espa\u00f1ol", false));
        put("ru", new LanguageInfo("Russian", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", false));
        put("hi", new LanguageInfo("Hindi", "\u0939\u093f\u0928\u094d\u0926\u0940", false));
    }};

    // Dialog-specific translations (only for this dialog's UI)
    private static final Map<String, Map<String, String>> DIALOG_TRANSLATIONS = new HashMap<String, Map<String, String>>() {{
        put("en", new HashMap<String, String>() {{
            put("title", "Select Language");
            put("description", "Choose your preferred language for the platform interface.");
            put("warning", "Platform will apply changes immediately");
        }});
        put("ar", new HashMap<String, String>() {{
            put("title", "\u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u0644\u063a\u0629");
            put("description", "\u0627\u062e\u062a\u0631 \u0644\u063a\u062a\u0643 \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0644\u0648\u0627\u062c\u0647\u0629 \u0627\u0644\u0645\u0646\u0635\u0629.");
            put("warning", "\u0633\u064a\u062a\u0645 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u062a\u063a\u064a\u064a\u0631\u0627\u062a \u0641\u0648\u0631\u0627\u064b");
        }});
        put("tr", new HashMap<String, String>() {{
            put("title", "Dil Se\u00e7in");
            put("description", "Platform aray\u00fcz\u00fc i\u00e7in tercih etti\u011finiz dili se\u00e7in.");
            put("warning", "Platform de\u011fi\u015fiklikleri hemen uygulayacak");
        }});
        put("fr", new HashMap<String, String>() {{
            put("title", "S\u00e9lectionner la langue");
            put("description", "Choisissez votre langue pr\u00e9f\u00e9r\u00e9e pour l'interface de la plateforme.");
            put("warning", "La plateforme appliquera les modifications imm\u00e9diatement");
        }});
        put("de", new HashMap<String, String>() {{
            put("title", "Sprache ausw\u00e4hlen");
            put("description", "W\u00e4hlen Sie Ihre bevorzugte Sprache f\u00fcr die Plattformoberfl\u00e4che.");
            put("warning", "Die Plattform wendet \u00c4nderungen sofort an");
        }});
        put("es", new HashMap<String, String>() {{
            put("title", "Seleccionar idioma");
            put("description", "Elija su idioma preferido para la interfaz de la plataforma.");
            put("warning", "La plataforma aplicar\u00e1 los cambios inmediatamente");
        }});
        put("ru", new HashMap<String, String>() {{
            put("title", "\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u044f\u0437\u044b\u043a");
            put("description", "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043f\u0440\u0435\u0434\u043f\u043e\u0447\u0438\u0442\u0430\u0435\u043c\u044b\u0439 \u044f\u0437\u044b\u043a \u0434\u043b\u044f \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441\u0430 \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u044b.");
            put("warning", "\u041f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u0430 \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043d\u0435\u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e");
        }});
        put("hi", new HashMap<String, String>() {{
            put("title", "\u092d\u093e\u0937\u093e \u091a\u0941\u0928\u0947\u0902");
            put("description", "\u092a\u094d\u0932\u0947\u091f\u092b\u093c\u0949\u0930\u094d\u092e \u0907\u0902\u091f\u0930\u092b\u093c\u0947\u0938 \u0915\u0947 \u0932\u093f\u090f \u0905\u092a\u0928\u0940 \u092a\u0938\u0902\u0926\u0940\u0926\u093e \u092d\u093e\u0937\u093e \u091a\u0941\u0928\u0947\u0902\u0964");
            put("warning", "\u092a\u094d\u0932\u0947\u091f\u092b\u093c\u0949\u0930\u094d\u092e \u0924\u0941\u0930\u0902\u0924 \u092c\u0926\u0932\u093e\u0935 \u0932\u093e\u0917\u0942 \u0915\u0930\u0947\u0917\u093e");
        }});
    }};

    /**
     * Inner class to hold language information
     */
    private static class LanguageInfo {
        /**
         * Only englishName and nativeName are read here, combined into each button's label.
         */
        String englishName;
        String nativeName;
        boolean isRTL;

        LanguageInfo(String englishName, String nativeName, boolean isRTL) {
            this.englishName = englishName;
            this.nativeName = nativeName;
            this.isRTL = isRTL;
        }
    }

    @FXML
    public void initialize() {
        // Console diagnostics only; the dialog's behaviour does not depend on them.
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83c\udf0d Language Dialog - 8 Languages Available");
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Get current language from LanguageManager
        String currentLang = LanguageManager.getInstance().getCurrentLanguage();
        System.out.println("\u2705 Current language: " + currentLang);

        // Get dialog translations for current language
        Map<String, String> translations = DIALOG_TRANSLATIONS.getOrDefault(currentLang, DIALOG_TRANSLATIONS.get("en"));

        // Apply dialog translations
        if (titleLabel != null) titleLabel.setText(translations.get("title"));
        // Each label is optional; a missing one is skipped rather than failing the dialog.
        if (descriptionLabel != null) descriptionLabel.setText(translations.get("description"));
        if (warningLabel != null) warningLabel.setText(translations.get("warning"));

        // Create toggle group for radio buttons
        languageGroup = new ToggleGroup();

        // Create radio buttons for each language
        for (Map.Entry<String, LanguageInfo> entry : LANGUAGES.entrySet()) {
            String code = entry.getKey();
            LanguageInfo langInfo = entry.getValue();

            RadioButton radioButton = new RadioButton();
            radioButton.setToggleGroup(languageGroup);
            // The code stored here is the value getSelectedLanguage returns, so the visible text
            // can change freely.
            radioButton.setUserData(code);

            // Format: "English (English)" or "Arabic (\u0627\u0644\u0639\u0631\u0628\u064a\u0629)"
            String displayText = String.format("%s (%s)", langInfo.englishName, langInfo.nativeName);
            radioButton.setText(displayText);
            radioButton.setStyle("-fx-font-size: 12px; -fx-padding: 8 5; -fx-text-fill: #333333;");

            // Add hover effects
            radioButton.setOnMouseEntered(e -> {
                // Hover tint applies only to unselected buttons; the exit handler restores the
                // same base style string set above.
                if (!radioButton.isSelected()) {
                    radioButton.setStyle("-fx-font-size: 12px; -fx-padding: 8 5; -fx-text-fill: #333333; -fx-background-color: #F5F5F5;");
                }
            });

            radioButton.setOnMouseExited(e -> {
                if (!radioButton.isSelected()) {
                    radioButton.setStyle("-fx-font-size: 12px; -fx-padding: 8 5; -fx-text-fill: #333333;");
                }
            });

            // Select current language
            if (code.equals(currentLang)) {
                radioButton.setSelected(true);
            }

            languageListBox.getChildren().add(radioButton);
        }

        System.out.println("\u2705 " + LANGUAGES.size() + " languages loaded");
    }

    /**
     * Gets the currently selected language code (e.g., "ar", "tr", "fr", "en")
     */
    public String getSelectedLanguage() {
        // Reads the code from the selected toggle's user data; with nothing selected, the result
        // is "en".
        if (languageGroup.getSelectedToggle() != null) {
            return (String) languageGroup.getSelectedToggle().getUserData();
        }
        return "en"; // Default to English
    }

    /**
     * Gets whether the selected language uses RTL (right-to-left) layout
     */
    public boolean isSelectedLanguageRTL() {
        String selected = getSelectedLanguage();
        // The answer comes from LanguageManager for the chosen code, so it follows that manager's
        // right-to-left rules.
        return LanguageManager.getInstance().isRightToLeft(selected);
    }

    /**
     * Passes the selected language to LanguageManager to apply it
     */
    public void saveLanguagePreference() {
        // Passes the chosen code even when it equals the current language; what happens next is up
        // to LanguageManager.setLanguage.
        String selectedLang = getSelectedLanguage();

        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        System.out.println("\ud83d\udcbe saveLanguagePreference() called");
        System.out.println("Selected language: " + selectedLang);
        System.out.println("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        // Use LanguageManager to handle the language change
        LanguageManager.getInstance().setLanguage(selectedLang);

        System.out.println("\u2705 Language change triggered via LanguageService");
    }
}
