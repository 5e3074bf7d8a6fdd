/*
 * German maps "File" to "Datei", English returns it unchanged, and text with no entry comes back
 * as given.
 */
package com.zalronix.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalronix.audio.LanguagePreferences;
import org.junit.jupiter.api.Test;

/** The language chosen in LanguagePreferences decides what TranslationManager.translate returns. */
class TranslationTest {

    @Test
    void mainMenuTitleFollowsTheChosenLanguage() {
        LanguagePreferences prefs = LanguagePreferences.getInstance();
        String savedMode = prefs.getMode();
        try {
            prefs.setLanguage("de");
            assertEquals("Datei", TranslationManager.translate("File"));
            assertEquals("Not a string of this program", TranslationManager.translate("Not a string of this program"));

            prefs.setLanguage("en");
            assertEquals("File", TranslationManager.translate("File"));
        } finally {
            // The mode read before the test is restored even when an assertion fails, leaving the
            // shared preferences as found.
            prefs.setLanguage(savedMode);
        }
    }
}
