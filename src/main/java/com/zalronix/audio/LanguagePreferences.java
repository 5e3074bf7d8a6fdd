package com.zalronix.audio;

import com.zalronix.i18n.TranslationManager;
import com.zalronix.instance.InstanceProfile;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.prefs.Preferences;

/**
 * The user's interface language. The stored mode is "system" (follow the operating system) or a
 * language code of TranslationManager.SUPPORTED_LANGUAGES; the current language is the mode with
 * "system" resolved. Listeners hear (old language, new language) when the current language changes.
 */
public class LanguagePreferences {

    public static final String SYSTEM = "system";
    private static final String KEY_LANGUAGE = "language";

    private static LanguagePreferences instance;

    private final Preferences prefs = InstanceProfile.getPackagePreferences(LanguagePreferences.class);
    private final List<BiConsumer<String, String>> listeners = new CopyOnWriteArrayList<>();

    private LanguagePreferences() {
    }

    public static synchronized LanguagePreferences getInstance() {
        if (instance == null) {
            instance = new LanguagePreferences();
        }
        return instance;
    }

    /** The operating system's language as a supported code ("en" when it has no table). */
    public static String getSystemLanguage() {
        return TranslationManager.languageCodeOf(Locale.getDefault());
    }

    /** The stored choice: "system" or a language code. */
    public String getMode() {
        return prefs.get(KEY_LANGUAGE, SYSTEM);
    }

    /** The language in effect: the stored code, or the system language for "system". */
    public String getCurrentLanguage() {
        String mode = getMode();
        return SYSTEM.equals(mode) ? getSystemLanguage() : mode;
    }

    /** Stores the choice ("system" or a code) and tells the listeners if the language changed. */
    public void setLanguage(String mode) {
        String oldLanguage = getCurrentLanguage();
        prefs.put(KEY_LANGUAGE, mode == null ? SYSTEM : mode);
        String newLanguage = getCurrentLanguage();
        if (!newLanguage.equals(oldLanguage)) {
            for (BiConsumer<String, String> listener : listeners) {
                listener.accept(oldLanguage, newLanguage);
            }
        }
    }

    public void addLanguageListener(BiConsumer<String, String> listener) {
        listeners.add(listener);
    }
}
