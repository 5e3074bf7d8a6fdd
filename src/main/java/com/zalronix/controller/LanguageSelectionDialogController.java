/*
 * Fills a dialog with one radio button per language choice, starting with a "system" option
 * followed by every supported language labelled in its own script. initialize preselects the
 * option matching the stored preference, falling back to "system". Callers read the choice through
 * getSelectedLanguage or getResultingLanguage and then call saveLanguagePreference to store the
 * raw code.
 */
package com.zalronix.controller;

import com.zalronix.ui.UiTranslator;
import com.zalronix.audio.LanguagePreferences;
import com.zalronix.i18n.TranslationManager;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class LanguageSelectionDialogController {

    @FXML private VBox languageListBox;
    @FXML private Label titleLabel;
    @FXML private Label descriptionLabel;
    @FXML private Label warningLabel;

    /**
     * All options share this group, so picking one deselects the rest. It exists only after
     * initialize, which is why getSelectedLanguage checks it for null.
     */
    private ToggleGroup languageGroup;

    private static final String STYLE =
            "-fx-font-size: 12.5px; -fx-padding: 7 8; -fx-text-fill: #1b2733; -fx-background-radius: 6;";
    private static final String STYLE_HOVER =
            "-fx-font-size: 12.5px; -fx-padding: 7 8; -fx-text-fill: #1b2733; -fx-background-radius: 6; -fx-background-color: #eef4fb;";

    @FXML
    public void initialize() {
        String currentLang = LanguagePreferences.getInstance().getMode();
        languageGroup = new ToggleGroup();

        // System default first
        RadioButton systemOption = createOption("system", "System default");
        // A stored mode of exactly "system" preselects the system option; any language code is
        // matched against the options in the loop below.
        systemOption.setSelected("system".equals(currentLang));
        languageListBox.getChildren().add(systemOption);

        // One option per supported language, labelled with its native name
        for (TranslationManager.Language lang : TranslationManager.SUPPORTED_LANGUAGES) {
            RadioButton option = createOption(lang.code, lang.nativeName);
            UiTranslator.markSkip(option); // keep the native name untranslated
            option.setSelected(lang.code.equals(currentLang));
            languageListBox.getChildren().add(option);
        }

        // If the stored mode matches no option, for example a code that is not in
        // SUPPORTED_LANGUAGES, the system option is selected so the dialog always opens with a
        // choice.
        if (languageGroup.getSelectedToggle() == null) {
            systemOption.setSelected(true);
        }
    }

    private RadioButton createOption(String value, String nameText) {
        RadioButton rb = new RadioButton(nameText);
        rb.setToggleGroup(languageGroup);
        rb.setUserData(value);
        // MAX_VALUE lets each button stretch to the VBox width, so the hover background covers the
        // whole row.
        rb.setMaxWidth(Double.MAX_VALUE);
        rb.setStyle(STYLE);
        // STYLE_HOVER is STYLE plus a background colour, so swapping the full strings adds and
        // removes only the highlight.
        rb.setOnMouseEntered(e -> rb.setStyle(STYLE_HOVER));
        rb.setOnMouseExited(e -> rb.setStyle(STYLE));
        return rb;
    }

    public String getSelectedLanguage() {
        // Before initialize, or with nothing selected, this reports "system" rather than null.
        if (languageGroup == null || languageGroup.getSelectedToggle() == null) {
            return "system";
        }
        return (String) languageGroup.getSelectedToggle().getUserData();
    }

    /**
     * The language this selection will actually take effect as — same as
     * {@link #getSelectedLanguage()} for an explicit pick, but resolves
     * "system" to the OS language instead of the literal string "system".
     */
    public String getResultingLanguage() {
        String lang = getSelectedLanguage();
        // "system" is resolved to the OS language, e.g. for the RTL check below; any explicit code
        // passes through unchanged.
        return "system".equals(lang) ? LanguagePreferences.getSystemLanguage() : lang;
    }

    /** Whether the resolved selection will be right-to-left. */
    public boolean isSelectedLanguageRTL() {
        return com.zalronix.i18n.TranslationManager.isRightToLeft(getResultingLanguage());
    }

    public void saveLanguagePreference() {
        // The raw selection is stored, so "system" is kept as "system" rather than as the language
        // it resolves to now.
        LanguagePreferences.getInstance().setLanguage(getSelectedLanguage());
    }
}
