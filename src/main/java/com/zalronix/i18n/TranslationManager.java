/*
 * Translates English UI strings into one of the supported languages, using tab-separated tables
 * loaded from the classpath as /i18n/<code>.tsv. The English table loads first, and its keys that
 * contain {n} placeholders also become regex rules. Other tables load lazily and stay in memory
 * for the life of the process. lookupTranslation caches per-language results, then tries, in
 * order: exact keys, symbol and whitespace stripping, ellipsis and colon variants, placeholder
 * rules, per-line translation and label:value splitting. Every lookup goes through lookupExact, so
 * a translation is only found when its key also exists in the English table.
 */
package com.zalronix.i18n;

import com.zalronix.audio.LanguagePreferences;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static state and helpers, so the private constructor below stops instances from being
 * created.
 */
public final class TranslationManager {

    private TranslationManager() { }

    /**
     * Describes one supported language; only the package can create instances, so
     * SUPPORTED_LANGUAGES is the complete set.
     */
    public static final class Language {
        /**
         * Used unchanged as the resource file name in loadTsv and as the key for the map and cache
         * stores, so it must match the .tsv file name exactly.
         */
        public final String code;
        public final String nativeName;
        public final String englishName;
        public final boolean rightToLeft;

        Language(String code, String nativeName, String englishName, boolean rightToLeft) {
            this.code = code;
            this.nativeName = nativeName;
            this.englishName = englishName;
            this.rightToLeft = rightToLeft;
        }
    }

    /**
     * Scanned linearly by findLanguage; only "ar" and "fa" are flagged right-to-left.
     */
    public static final List<Language> SUPPORTED_LANGUAGES = Collections.unmodifiableList(List.of(
        new Language("en",    "English",         "English",              false),
        new Language("ar",    "العربية",         "Arabic",               true),
        new Language("bg",    "Български",       "Bulgarian",            false),
        new Language("cs",    "Čeština",         "Czech",                false),
        new Language("de",    "Deutsch",         "German",               false),
        new Language("el",    "Ελληνικά",        "Greek",                false),
        new Language("es",    "Español",         "Spanish",              false),
        new Language("fa",    "فارسی",           "Persian",              true),
        new Language("fr",    "Français",        "French",               false),
        new Language("hi",    "हिन्दी",          "Hindi",                false),
        new Language("id",    "Bahasa Indonesia","Indonesian",           false),
        new Language("it",    "Italiano",        "Italian",              false),
        new Language("ja",    "日本語",          "Japanese",             false),
        new Language("ko",    "한국어",          "Korean",               false),
        new Language("ms",    "Bahasa Melayu",   "Malay",                false),
        new Language("nl",    "Nederlands",      "Dutch",                false),
        new Language("pl",    "Polski",          "Polish",               false),
        new Language("pt",    "Português",       "Portuguese",           false),
        new Language("ru",    "Русский",         "Russian",              false),
        new Language("th",    "ไทย",             "Thai",                 false),
        new Language("tr",    "Türkçe",          "Turkish",              false),
        new Language("uk",    "Українська",      "Ukrainian",            false),
        new Language("vi",    "Tiếng Việt",      "Vietnamese",           false),
        new Language("zh_CN", "中文 (简体)",      "Chinese (Simplified)", false),
        new Language("zh_TW", "中文 (繁體)",      "Chinese (Traditional)",false)
    ));

    /**
     * Matching is exact and case-sensitive, so "zh-CN" or "EN" return null; null input also
     * returns null.
     */
    public static Language findLanguage(String code) {
        if (code == null) return null;
        for (Language lang : SUPPORTED_LANGUAGES) {
            if (lang.code.equals(code)) return lang;
        }
        return null;
    }

    public static boolean isSupported(String code) {
        return findLanguage(code) != null;
    }

    /**
     * Maps a Locale to a supported code, falling back to "en" for a null locale or an unknown
     * language.
     */
    public static String languageCodeOf(Locale locale) {
        if (locale == null) return "en";
        String lang = locale.getLanguage() == null ? "" : locale.getLanguage().toLowerCase(Locale.ROOT);

        // Chinese is split by script first, then by region, e.g. zh-Hant gives zh_TW, zh_HK with
        // no script gives zh_TW, and zh-Hans-TW gives zh_CN because a non-empty script other than
        // hant wins over the country.
        if (lang.equals("zh")) {
            String script  = locale.getScript()  == null ? "" : locale.getScript().toLowerCase(Locale.ROOT);
            String country = locale.getCountry() == null ? "" : locale.getCountry().toUpperCase(Locale.ROOT);
            boolean traditional = script.equals("hant") || (script.isEmpty() && (
                    country.equals("TW") || country.equals("HK") || country.equals("MO")));
            return traditional ? "zh_TW" : "zh_CN";
        }
        // Legacy ISO codes: "in" is mapped to "id", "iw" falls back to "en", and "zsm" is mapped
        // to "ms".
        if (lang.equals("in"))  return "id";
        if (lang.equals("iw"))  return "en";
        if (lang.equals("zsm")) return "ms";

        return isSupported(lang) ? lang : "en";
    }

    /**
     * Unknown or null codes are treated as left-to-right.
     */
    public static boolean isRightToLeft(String languageCode) {
        Language l = findLanguage(languageCode);
        return l != null && l.rightToLeft;
    }

    /**
     * Per-code tables other than English; an unsupported code is stored with an empty map, so it
     * is never probed again.
     */
    private static final Map<String, Map<String, String>> loadedLanguageMaps = new ConcurrentHashMap<>();
    /**
     * Published only after buildRules has run, so any thread that sees a non-null map also sees
     * the rules.
     */
    private static volatile Map<String, String> englishMap;

    private static volatile List<TranslationRule> translationRules;
    private static volatile Map<String, List<TranslationRule>> rulesByPrefix;

    /**
     * One LRU cache per effective language, holding both hits and misses for lookupTranslation.
     */
    private static final Map<String, Map<String, String>> lookupCaches = new ConcurrentHashMap<>();

    /**
     * Cached in place of a null result; lookupTranslation compares it by identity, so only this
     * exact instance means a miss.
     */
    private static final String NULL_MARKER = "\0";

    /**
     * Per-language limit; each cache drops its least recently accessed entry once it grows past
     * this size.
     */
    private static final int MAX_CACHE_SIZE = 20_000;

    /**
     * Double-checked lazy load guarded by the class monitor, which getLanguageMap also uses.
     */
    private static Map<String, String> getEnglishMap() {
        Map<String, String> m = englishMap;
        if (m == null) {
            synchronized (TranslationManager.class) {
                m = englishMap;
                if (m == null) {
                    m = loadTsv("en");
                    // Must run before the assignment below, because applyRules reads rulesByPrefix
                    // after only forcing this method.
                    buildRules(m);
                    englishMap = m;
                }
            }
        }
        return m;
    }

    /**
     * English (or a null code) is served from the English table; other codes are loaded once under
     * the class lock.
     */
    private static Map<String, String> getLanguageMap(String code) {
        if (code == null || code.equals("en")) return getEnglishMap();
        Map<String, String> m = loadedLanguageMaps.get(code);
        if (m == null) {
            synchronized (TranslationManager.class) {
                m = loadedLanguageMaps.get(code);
                if (m == null) {
                    m = isSupported(code) ? loadTsv(code) : Collections.emptyMap();
                    loadedLanguageMaps.put(code, m);
                }
            }
        }
        return m;
    }

    /**
     * A missing resource or a read error yields an empty or partially filled map instead of an
     * exception, so lookups then fall back to English values.
     */
    private static Map<String, String> loadTsv(String code) {
        Map<String, String> result = new HashMap<>(4096);
        String path = "/i18n/" + code + ".tsv";
        try (InputStream is = TranslationManager.class.getResourceAsStream(path)) {
            if (is == null) {
                System.err.println("⚠️ TranslationManager: " + path + " not found");
                return result;
            }
            BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            boolean first = true;
            while ((line = br.readLine()) != null) {
                // Strips a UTF-8 byte order mark, which would otherwise become part of the first
                // key.
                if (first) { first = false; if (!line.isEmpty() && line.charAt(0) == '\uFEFF') line = line.substring(1); }
                if (line.isEmpty() || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                // Lines with no tab, or whose tab is at index 0 (an empty key), are skipped; the
                // line is split at the first tab, so the value may contain further tabs.
                if (tab <= 0) continue;
                String key = unescapeTsv(line.substring(0, tab));
                String val = unescapeTsv(line.substring(tab + 1));
                // Empty values are dropped, so lookupExact falls back to the English value for
                // those keys.
                if (!val.isEmpty()) result.put(key, val);
            }
        } catch (Exception e) {
            System.err.println("⚠️ TranslationManager: failed to read " + path + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * Decodes \n, \r, \t and \\ escapes, e.g. the text a\tb becomes a, a tab, then b.
     */
    private static String unescapeTsv(String s) {
        if (s.indexOf('\\') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                switch (next) {
                    case 'n':  sb.append('\n'); break;
                    case 'r':  sb.append('\r'); break;
                    case 't':  sb.append('\t'); break;
                    case '\\': sb.append('\\'); break;
                    // Unknown escapes keep their backslash; a lone trailing backslash is also kept
                    // by the else branch.
                    default:   sb.append('\\').append(next); break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Matches single-digit placeholders only, so {0} through {9}; {10} is treated as literal text.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d)\\}");

    /**
     * A compiled form of one English key with placeholders. The prefix is the literal text before
     * the first placeholder. argIndexes lists the placeholder digits in the order their capture
     * groups appear. weight is the number of letters in all the literal parts.
     */
    private static final class TranslationRule {
        final String   key;
        final String   prefix;
        final Pattern  pattern;
        final int[]    argIndexes;
        final int      weight;
        TranslationRule(String key, String prefix, Pattern pattern, int[] argIndexes, int weight) {
            this.key = key; this.prefix = prefix; this.pattern = pattern;
            this.argIndexes = argIndexes; this.weight = weight;
        }
    }

    /**
     * Example: the key "Loaded {0} files" gives prefix "Loaded ", the pattern ^Loaded (…)+? files$
     * with quoted literals, args [0] and weight 11 (6 + 5 letters), and it is filed in bucket
     * "Lo".
     */
    private static void buildRules(Map<String, String> englishMap) {
        List<TranslationRule> rules = new ArrayList<>();

        for (String key : englishMap.keySet()) {
            Matcher pm = PLACEHOLDER_PATTERN.matcher(key);
            if (!pm.find()) continue;
            // The find above only tests for a placeholder; reset makes the loop below start from
            // the beginning of the key again.
            pm.reset();

            StringBuilder rx = new StringBuilder("^");
            List<Integer> args = new ArrayList<>();
            int last = 0;
            int firstAnchor = 0;
            String prefix = null;

            while (pm.find()) {
                String literal = key.substring(last, pm.start());
                if (prefix == null) prefix = literal;
                firstAnchor += literal.replaceAll("[^\\p{L}]", "").length();
                rx.append(Pattern.quote(literal));
                // Lazy captures that cannot cross a newline, so multi-line text is left to the
                // per-line step in translateInternal.
                rx.append("([^\\n]+?)");
                args.add(Integer.parseInt(pm.group(1)));
                last = pm.end();
            }
            String tail = key.substring(last);
            firstAnchor += tail.replaceAll("[^\\p{L}]", "").length();
            rx.append(Pattern.quote(tail)).append("$");

            // Keys with fewer than three letters of literal text, such as "{0}: {1}", would match
            // almost anything, so they get no rule.
            if (firstAnchor < 3) continue;

            int[] argArr = new int[args.size()];
            for (int i = 0; i < argArr.length; i++) argArr[i] = args.get(i);

            rules.add(new TranslationRule(key,
                                          prefix == null ? "" : prefix,
                                          Pattern.compile(rx.toString(), Pattern.DOTALL),
                                          argArr,
                                          firstAnchor));
        }

        // Orders rules from most specific to least: more literal letters, then more placeholders,
        // then longer keys, then alphabetically so the order is deterministic.
        rules.sort((a, b) -> {
            int c = Integer.compare(b.weight, a.weight);
            if (c != 0) return c;
            c = Integer.compare(b.argIndexes.length, a.argIndexes.length);
            if (c != 0) return c;
            c = Integer.compare(b.key.length(), a.key.length());
            if (c != 0) return c;
            return a.key.compareTo(b.key);
        });

        Map<String, List<TranslationRule>> byPrefix = new HashMap<>();
        for (TranslationRule r : rules) {
            // Buckets on the first two characters of the prefix; rules whose prefix is shorter,
            // including those that start with a placeholder, go to "*" and are tried for every
            // input.
            String bucket = r.prefix.length() >= 2 ? r.prefix.substring(0, 2) : "*";
            byPrefix.computeIfAbsent(bucket, k -> new ArrayList<>()).add(r);
        }

        translationRules = rules;
        rulesByPrefix    = byPrefix;
    }

    /**
     * Any failure while reading the preference, including errors, yields English.
     */
    public static String currentLanguage() {
        try { return LanguagePreferences.getInstance().getCurrentLanguage(); }
        catch (Throwable t) { return "en"; }
    }

    /** Whether {@code key} is defined in the bundled English table. */
    public static boolean hasKey(String key) {
        return key != null && getEnglishMap().containsKey(key);
    }

    /**
     * Returns the input text itself when no translation is found; only null input returns null.
     */
    public static String translateInLanguage(String lang, String english) {
        if (english == null) return null;
        String hit = lookupTranslation(lang, english);
        return hit != null ? hit : english;
    }

    public static String translate(String english) {
        return translateInLanguage(currentLanguage(), english);
    }

    /**
     * The template is translated first, with its {n} markers intact, so the table key is the raw
     * pattern, and the arguments are substituted afterwards.
     */
    public static String format(String english, Object... args) {
        String t = translateInLanguage(currentLanguage(), english);
        return substitutePlaceholders(t, args);
    }

    /**
     * Null arguments become the text "null"; a null array leaves s as it is.
     */
    private static String substitutePlaceholders(String s, Object... args) {
        if (s == null || args == null) return s;
        for (int i = 0; i < args.length; i++) {
            // Replacements run in index order, so an argument whose text contains "{1}" is itself
            // rewritten by the next argument.
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }

    /**
     * Returns null for empty input and for text with no letters (numbers, symbols), which callers
     * treat as untranslatable.
     */
    public static String lookupTranslation(String lang, String english) {
        if (english == null || english.isEmpty()) return null;
        if (!containsLetter(english)) return null;
        // Unsupported or null codes use the English table and share the "en" cache.
        String effectiveLang = isSupported(lang) ? lang : "en";

        // An access-ordered LinkedHashMap makes the eviction least-recently-used; the synchronized
        // wrapper is needed because get reorders entries.
        Map<String, String> cache = lookupCaches.computeIfAbsent(effectiveLang,
            k -> Collections.synchronizedMap(new LinkedHashMap<String, String>(1024, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > MAX_CACHE_SIZE;
                }
            }));

        String cached = cache.get(english);
        if (cached != null) return cached == NULL_MARKER ? null : cached;

        String result = translateInternal(effectiveLang, english);
        // Misses are cached too, so repeated untranslatable text skips the whole translateInternal
        // chain.
        cache.put(english, result == null ? NULL_MARKER : result);
        return result;
    }

    /**
     * Looks up "text@context" keys first, e.g. "Open" with context "menu" tries "Open@menu".
     */
    public static String translateWithContext(String lang, String english, String context) {
        if (context == null || english == null) return lookupTranslation(lang, english);

        String effectiveLang = isSupported(lang) ? lang : "en";

        // Try direct context-qualified key first
        String qualified = english + "@" + context;
        String direct = lookupExact(effectiveLang, qualified);
        if (direct != null) return direct;

        // Also try the trimmed text, then restore the surrounding whitespace
        String trimmed = english.trim();
        if (!trimmed.equals(english)) {
            qualified = trimmed + "@" + context;
            direct = lookupExact(effectiveLang, qualified);
            if (direct != null) {
                // Puts the original leading and trailing whitespace back around the translation,
                // e.g. "  Save " becomes "  " + hit + " ".
                int idx = english.indexOf(trimmed);
                return english.substring(0, idx) + direct + english.substring(idx + trimmed.length());
            }
        }

        // Fall back to general lookup
        return lookupTranslation(lang, english);
    }

    /**
     * The context-qualified key is tried first; otherwise translateFuzzy is used, which does not
     * use the cache or the placeholder rules.
     */
    public static String translateWithContextOrKey(String lang, String key, String context) {
        if (context != null && key != null) {
            String effectiveLang = isSupported(lang) ? lang : "en";
            String qualified = key + "@" + context;
            String result = lookupExact(effectiveLang, qualified);
            if (result != null) return result;
        }
        return translateFuzzy(lang, key);
    }

    /**
     * Translation that preserves leading symbols (emoji, bullets, arrows) and
     * trailing whitespace around the text. Strips them before matching and
     * reassembles them after translation.
     */
    public static String translateFuzzy(String lang, String english) {
        if (english == null || english.isEmpty()) return null;
        if (!containsLetter(english)) return null;

        String effectiveLang = isSupported(lang) ? lang : "en";

        // Try exact match first
        String exact = lookupExact(effectiveLang, english);
        if (exact != null) return exact;

        // Strip leading non-translatable chars (emojis, bullets, arrows, symbols)
        String prefix = "";
        String body = english;
        java.util.regex.Matcher pm = leadingSymbolsPattern.matcher(body);
        if (pm.find()) {
            prefix = pm.group();
            body = body.substring(pm.end());
        }

        // Strip trailing whitespace and variation selectors
        String suffix = "";
        java.util.regex.Matcher sm = trailingSymbolsPattern.matcher(body);
        if (sm.find()) {
            suffix = sm.group();
            body = body.substring(0, sm.start());
        }

        // Input made only of symbols and whitespace has nothing left to look up.
        if (body.isEmpty()) return null;

        String translatedBody = lookupExact(effectiveLang, body);
        if (translatedBody == null) {
            // Try ellipsis / trailing-colon variants of the translatable portion.
            translatedBody = translateEllipsisOrColon(effectiveLang, body);
        }
        if (translatedBody == null) return null;

        return prefix + translatedBody + suffix;
    }

    /**
     * Uses char-level checks, so a letter outside the Basic Multilingual Plane (a surrogate pair)
     * is not counted.
     */
    private static boolean containsLetter(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) return true;
        }
        return false;
    }

    /**
     * The key must exist in the English table; a language table without the key, or with an empty
     * value, falls back to the English value.
     */
    private static String lookupExact(String lang, String english) {
        String base = getEnglishMap().get(english);
        if (base == null) return null;
        if (lang.equals("en")) return base;
        Map<String, String> langMap = getLanguageMap(lang);
        String v = langMap.get(english);
        return v != null ? v : base;
    }

    /**
     * Covers whitespace, symbol and format categories, variation selector, zero-width joiner,
     * bullets, geometric shapes, check marks and the arrows block.
     */
    private static final Pattern leadingSymbolsPattern = Pattern.compile(
        "^[\\s\\p{So}\\p{Sk}\\p{Sm}\\p{Cf}\\uFE0F\\u200D"
            + "\\u2022\\u00B7\\u25CF\\u25CB\\u25A0\\u25B2\\u25BC\\u25B6\\u25C0"
            + "\\u2713\\u2714\\u2716\\u2717"
            + "\\u2190-\\u21FF]+"
    );

    /** Trailing whitespace and variation selectors stripped before fallback. */
    private static final Pattern trailingSymbolsPattern = Pattern.compile(
        "[\\s\\uFE0F]+$");

    /**
     * Tries progressively looser matches and returns null when none applies; the result is cached
     * by lookupTranslation.
     */
    private static String translateInternal(String lang, String english) {
        String base = lookupExact(lang, english);
        if (base != null) return base;

        // Strip leading emoji and special symbols and trailing whitespace so
        // messages prefixed with ✅ 📉 etc. can still match their base key.
        String prefix = "";
        String coreText = english;
        java.util.regex.Matcher pm = leadingSymbolsPattern.matcher(coreText);
        if (pm.find()) {
            prefix = pm.group();
            coreText = coreText.substring(pm.end());
        }
        String suffix = "";
        java.util.regex.Matcher sm = trailingSymbolsPattern.matcher(coreText);
        if (sm.find()) {
            suffix = sm.group();
            coreText = coreText.substring(0, sm.start());
        }
        // Text with letters only in the stripped prefix or suffix is not translated.
        if (!coreText.isEmpty() && containsLetter(coreText)) {
            // Skipped when nothing was stripped, because coreText then equals the text already
            // tried above.
            if (!prefix.isEmpty() || !suffix.isEmpty()) {
                String coreBase = lookupExact(lang, coreText);
                if (coreBase != null) return prefix + coreBase + suffix;
            }
            String coreEv = translateEllipsisOrColon(lang, coreText);
            if (coreEv != null) return prefix + coreEv + suffix;
            String coreHit = applyRules(lang, coreText);
            if (coreHit != null) return prefix + coreHit + suffix;

            // Multi-line support: if the text contains newlines, split on them
            // and translate each line individually, then rejoin with \n.
            if (coreText.indexOf('\n') >= 0) {
                // The limit -1 keeps trailing empty lines, so the line count and the newlines
                // survive the rejoin.
                String[] lines = coreText.split("\n", -1);
                StringBuilder translated = new StringBuilder(coreText.length() + 16);
                boolean anyTranslated = false;
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) translated.append('\n');
                    String line = lines[i];
                    // Each line goes back through lookupTranslation, so it gets its own cache
                    // entry and the full fallback chain; blank lines are copied as they are.
                    String lt = line.trim().isEmpty() ? null : lookupTranslation(lang, line);
                    if (lt != null) { anyTranslated = true; translated.append(lt); }
                    else translated.append(line);
                }
                // Text that is multi-line but has no translatable line returns null here and does
                // not reach the label:value step.
                return anyTranslated ? prefix + translated.toString() + suffix : null;
            }

            java.util.regex.Matcher kv = keyValuePattern.matcher(coreText);
            if (kv.matches() && containsLetter(kv.group(1))) {
                String label   = kv.group(1).trim();
                String sep     = kv.group(2);
                String value   = kv.group(3);
                // The "Label:" form is tried first; its translation supplies its own colon, so a
                // single space replaces the original separator.
                String labelEn = label + ":";
                String labelHit = lookupExact(lang, labelEn);
                if (labelHit != null) {
                    String translatedValue = translatePreservingWhitespace(lang, value);
                    return prefix + labelHit + " " + translatedValue + suffix;
                }
                String bareHit = lookupExact(lang, label);
                if (bareHit != null) {
                    String translatedValue = translatePreservingWhitespace(lang, value);
                    // A bare label match keeps the original separator, e.g. "Status : ok" keeps "
                    // : ".
                    return prefix + bareHit + sep + translatedValue + suffix;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * Translates a value by exact key, then by placeholder rules. Only its leading whitespace is
     * carried into the result; an untranslated value is returned unchanged.
     */
    private static String translatePreservingWhitespace(String lang, String value) {
        String trimmed = value.trim();
        String base = lookupExact(lang, trimmed);
        if (base == null) base = applyRules(lang, trimmed);
        if (base == null) return value;
        int leadingSpace = 0;
        while (leadingSpace < value.length() && Character.isWhitespace(value.charAt(leadingSpace))) leadingSpace++;
        return value.substring(0, leadingSpace) + base;
    }

    /**
     * Example: "Loading..." tries "Loading…" and then "Loading", with "..." appended to the second
     * kind of hit.
     */
    private static String translateEllipsisOrColon(String lang, String english) {
        String[][] candidates = {{"...", "…"}, {"…", "..."}};
        for (String[] alt : candidates) {
            String from = alt[0];
            String to   = alt[1];
            if (english.endsWith(from)) {
                String stem = english.substring(0, english.length() - from.length());
                String altHit = lookupExact(lang, stem + to);
                if (altHit != null) return altHit;
                String stemHit = lookupExact(lang, stem);
                if (stemHit != null) return stemHit + from;
            }
        }
        if (english.endsWith(":") && english.length() > 1) {
            String stemHit = lookupExact(lang, english.substring(0, english.length() - 1).trim());
            if (stemHit != null) {
                // Chinese and Japanese get a full-width colon; every other language gets an ASCII
                // colon.
                return lang.startsWith("zh") || lang.equals("ja") ? stemHit + "：" : stemHit + ":";
            }
        }
        return null;
    }

    /**
     * The label is the shortest run of 1 to 48 characters with no colon or newline; DOTALL lets
     * the value run across lines.
     */
    private static final Pattern keyValuePattern =
        Pattern.compile("^([^:\\n]{1,48}?)(\\s*:\\s*)(.+)$", Pattern.DOTALL);

    /**
     * Fills the first matching rule's template with captured text; each capture is translated when
     * it is itself an exact key.
     */
    private static String applyRules(String lang, String english) {
        // Forces the English table to load, which is what builds rulesByPrefix.
        getEnglishMap();
        Map<String, List<TranslationRule>> index = rulesByPrefix;
        if (index == null || index.isEmpty()) return null;

        List<TranslationRule> candidates = new ArrayList<>();
        // The two-character bucket comes before the "*" rules, so the sort order applies within
        // each group but not across them.
        if (english.length() >= 2) {
            List<TranslationRule> bucket = index.get(english.substring(0, 2));
            if (bucket != null) candidates.addAll(bucket);
        }
        List<TranslationRule> any = index.get("*");
        if (any != null) candidates.addAll(any);

        for (TranslationRule rule : candidates) {
            // A cheap prefix check before running the regex; "*" rules with an empty prefix always
            // go on to the regex.
            if (!rule.prefix.isEmpty() && !english.startsWith(rule.prefix)) continue;
            Matcher m = rule.pattern.matcher(english);
            if (!m.matches()) continue;

            // A rule whose key has no usable template is skipped and the next candidate is tried.
            String template = lookupExact(lang, rule.key);
            if (template == null) continue;

            for (int i = 0; i < rule.argIndexes.length; i++) {
                String captured = m.group(i + 1);
                String translatedCaptured = lookupExact(lang, captured.trim());
                String replacement = translatedCaptured != null ? translatedCaptured : captured;
                // Capture i maps to the placeholder digit recorded for it, so templates may
                // reorder or repeat placeholders, e.g. "{1} of {0}".
                template = template.replace("{" + rule.argIndexes[i] + "}", replacement);
            }

            return template;
        }
        return null;
    }

    /**
     * A read-only view of the English table, loading it (and the rules) first if needed.
     */
    public static Map<String, String> getEnglishMapUnmodifiable() {
        return Collections.unmodifiableMap(getEnglishMap());
    }
}
