package com.zalronix.bsl.codegen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rule-based intent parser for BSL strategy requests.
 *
 * <p>It uses a bilingual lexicon to detect indicators, conditions,
 * parameters, timeframes and price sources. Detection uses longest-first
 * substring matching, then token-boundary checks and conflict resolution.
 *
 * <p>Resolution is deterministic from {@code bsl-intent-lexicon.json}.
 * When parsing is incomplete, it returns clarification questions for the user.
 */
public class IntentParser {

    private static final String LEXICON_PATH = "/bsl/bsl-intent-lexicon.json";

    private JsonObject lexicon;

    /** A single lexicon entry (indicator, condition, parameter, ...). */
    public static class LexiconTerm {
        public final String category;   // "indicators", "conditions", ...
        public final String id;         // entry id or constant
        public final JsonObject json;   // full entry

        public LexiconTerm(String category, String id, JsonObject json) {
            this.category = category;
            this.id = id;
            this.json = json;
        }

        public String getStringOr(String key, String defaultValue) {
            // A missing key or JSON null yields the default. A non-primitive value makes
            // getAsString throw.
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : defaultValue;
        }

        @Override
        public String toString() {
            return category + "/" + id;
        }
    }

    /** A detected term occurrence inside the normalized user text. */
    public static class TermMatch {
        public final LexiconTerm term;
        public final String text;     // matched surface string
        public final int start;
        public final int end;

        public TermMatch(LexiconTerm term, String text, int start, int end) {
            this.term = term;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    /** A parsed indicator with its detected parameters. */
    public static class Indicator {
        public String termId;      // lexicon id of the indicator
        public String function;    // e.g. iRSI
        public String signature;
        public String variableName; // lowercased function name without leading "i", with _2, _3, ... for repeats
        public Map<String, String> defaults = new LinkedHashMap<>(); // param -> value
        public int instanceCount = 0;
        public int start = -1;
        public int end = -1;

        @Override
        public String toString() {
            return variableName + " = " + function + defaults.values();
        }
    }

    /** A parsed condition. */
    public static class Condition {
        public String id;          // COND_*
        public String kind;        // "comparison" unless the lexicon says otherwise (e.g. "threshold")
        public String left;        // operand expression (indicator variable or "Close[0]")
        public String right;       // operand or numeric constant
        public String level;       // for threshold conditions: the default level
        public String raw;

        @Override
        public String toString() {
            return raw != null ? raw : (id + "(" + left + ", " + right + ")");
        }
    }

    /** Everything the parser detected for one strategy request. */
    public static class StrategySpec {
        public String sourceText;
        public String language = "en";        // en | ar
        public String template = "expert";    // from strategy_types
        public String strategyName = "GeneratedStrategy";

        public List<Indicator> indicators = new ArrayList<>();
        public List<Condition> entryLongConditions = new ArrayList<>();
        public List<Condition> entryShortConditions = new ArrayList<>();
        public List<Condition> exitLongConditions = new ArrayList<>();
        public List<Condition> exitShortConditions = new ArrayList<>();

        public Map<String, String> parameters = new LinkedHashMap<>(); // parameter id -> value
        public Set<String> blocks = new LinkedHashSet<>();            // required lexicon blocks

        public List<String> unresolvedTerms = new ArrayList<>();
        public List<String> clarifications = new ArrayList<>();

        public boolean buyEnabled = false;
        public boolean sellEnabled = false;

        public boolean isEmpty() {
            // Parameters and exit conditions are not considered here; a close-all action is.
            return indicators.isEmpty() && entryLongConditions.isEmpty() && entryShortConditions.isEmpty()
                    && !blocks.contains("BLK_CLOSE_ALL");
        }
    }

    // ── internal state ────────────────────────────────────────────────
    // term map: normalized phrase -> term (first registration wins)
    private final Map<String, LexiconTerm> termIndex = new HashMap<>();
    // ordered list for longest-first matching
    private final List<String> sortedTermKeys = new ArrayList<>();

    private final Map<String, JsonObject> disambiguationRules = new HashMap<>();

    private final List<Pattern> numberPatterns = new ArrayList<>();
    private final List<String> numberUnits = new ArrayList<>();

    // ── construction ──────────────────────────────────────────────────

    public IntentParser() {
        loadLexicon();
    }

    private void loadLexicon() {
        try (InputStream in = IntentParser.class.getResourceAsStream(LEXICON_PATH)) {
            if (in == null) throw new IllegalStateException("Lexicon resource not found on classpath: " + LEXICON_PATH);
            lexicon = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // This also wraps the not-found exception above, so callers only see
            // IllegalStateException.
            throw new IllegalStateException("Failed to load BSL intent lexicon", e);
        }

        // The order of this array sets priority. termIndex keeps the first entry that registers a
        // phrase, so a phrase listed both under "indicators" and "conditions" resolves to the
        // indicator.
        String[] categories = {"indicators", "conditions", "logic_operators", "actions",
                "parameters", "timeframes", "price_sources", "ma_methods", "strategy_types"};

        for (String category : categories) {
            if (!lexicon.has(category)) continue;
            for (JsonElement el : lexicon.getAsJsonArray(category)) {
                JsonObject obj = el.getAsJsonObject();
                // "id" takes precedence over "constant". Entries with neither are skipped and
                // cannot be matched.
                String id = obj.has("id") ? obj.get("id").getAsString()
                        : (obj.has("constant") ? obj.get("constant").getAsString() : null);
                if (id == null) continue;
                LexiconTerm term = new LexiconTerm(category, id, obj);
                indexTerms(term, obj, "terms_en");
                indexTerms(term, obj, "terms_ar");
            }
        }

        sortedTermKeys.addAll(termIndex.keySet());
        // match longest phrases first
        sortedTermKeys.sort((a, b) -> {
            // Ties in length are broken alphabetically, so the match order, and therefore the
            // parse, does not depend on HashMap iteration order.
            int cmp = Integer.compare(b.length(), a.length());
            return cmp != 0 ? cmp : a.compareTo(b);
        });

        // disambiguation rules
        if (lexicon.has("disambiguation")) {
            JsonObject dis = lexicon.getAsJsonObject("disambiguation");
            if (dis.has("rules")) {
                for (JsonElement rel : dis.getAsJsonArray("rules")) {
                    JsonObject rule = rel.getAsJsonObject();
                    // Rule keys are normalized so they compare equal to the normalized phrase keys
                    // used in findMatches. ruleApplies, however, switches on the raw "term"
                    // string, so that string must already be written in normalized form to reach a
                    // case.
                    disambiguationRules.put(normalize(rule.get("term").getAsString()), rule);
                }
            }
        }

        // number patterns
        if (lexicon.has("number_patterns")) {
            JsonObject np = lexicon.getAsJsonObject("number_patterns");
            for (JsonElement el : np.getAsJsonArray("patterns")) {
                JsonObject p = el.getAsJsonObject();
                // The regex and unit lists are kept index-aligned. extractNumberWithUnit pairs
                // them by position.
                numberPatterns.add(Pattern.compile(p.get("regex").getAsString(), Pattern.CASE_INSENSITIVE));
                numberUnits.add(p.get("unit").getAsString());
            }
        }
    }

    private void indexTerms(LexiconTerm term, JsonObject obj, String key) {
        if (!obj.has(key)) return;
        for (JsonElement te : obj.getAsJsonArray(key)) {
            String norm = normalize(te.getAsString());
            if (norm.isEmpty()) continue;
            // The first registration wins, so a duplicate phrase keeps the term from the earlier
            // category or entry and later ones are dropped silently.
            termIndex.putIfAbsent(norm, term);
        }
    }

    // ── normalization ─────────────────────────────────────────────────

    /**
     * Normalize input text for matching:
     * - applies NFKC and lowercases
     * - normalizes Arabic variants (alef, ta-marbuta, alef-maqsura),
     * removes tatweel and diacritics
     * - converts Arabic-Indic and Persian digits to ASCII
     * - collapses whitespace and trims
     */
    public static String normalize(String text) {
        if (text == null) return "";
        // NFKC runs before lowercasing, so compatibility forms such as full-width letters fold to
        // plain ASCII first. Lexicon phrases and user text both pass through here, so they compare
        // in the same form.
        String t = Normalizer.normalize(text, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);

        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Arabic-Indic digits -> ASCII
            if (c >= '\u0660' && c <= '\u0669') { sb.append((char) ('0' + (c - '\u0660'))); continue; }
            // Persian digits
            if (c >= '\u06F0' && c <= '\u06F9') { sb.append((char) ('0' + (c - '\u06F0'))); continue; }
            // diacritics and tatweel
            if (c >= '\u064B' && c <= '\u0652') continue;
            if (c == '\u0640') continue; // tatweel
            switch (c) {
                // Folding alef, ta-marbuta and alef-maqsura variants lets spelling variants match
                // one lexicon phrase. The case labels in ruleApplies are written in this folded
                // form.
                case '\u0623': case '\u0625': case '\u0622': case '\u0671': sb.append('\u0627'); break; // alef forms -> ا
                case '\u0629': sb.append('\u0647'); break; // ة -> ه
                case '\u0649': sb.append('\u064A'); break; // ى -> ي
                default: sb.append(c);
            }
        }
        // Collapsing whitespace means multi-word lexicon phrases match regardless of spacing in
        // the input.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    // ── main parsing ──────────────────────────────────────────────────

    /** Parses a strategy request (English or Arabic) into a {@link StrategySpec}. */
    public StrategySpec parse(String text) {
        StrategySpec spec = new StrategySpec();
        spec.sourceText = text == null ? "" : text;
        if (text == null || text.trim().isEmpty()) {
            // Blank or null input skips all matching and returns only the missing_exit question.
            spec.clarifications.add(clarificationQuestion("missing_exit", "en"));
            return spec;
        }

        String norm = normalize(text);
        spec.language = detectLanguage(text);

        List<TermMatch> matches = findMatches(norm);
        spec.unresolvedTerms.addAll(extractUnmatchedTerms(norm, matches));

        applyStrategyType(spec, matches);
        // Indicators must be collected before actions and conditions. applyActions enables both
        // directions only when spec.indicators is non-empty, and operandName looks up indicators
        // by their match span.
        collectIndicators(spec, matches, norm);
        collectParameters(spec, matches, norm);
        applyActions(spec, matches);              // sets buy/sell enabled
        collectConditions(spec, matches, norm);
        deriveBlocks(spec);
        // This runs last because it reads unresolvedTerms, which collectConditions may extend, and
        // the parameter map, which collectParameters fills.
        addMissingWarnings(spec);

        return spec;
    }

    /** Language heuristic from character ranges in the original text. */
    public static String detectLanguage(String text) {
        boolean arabic = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The check runs on the original text. Any character in U+0600–U+06FF, including
            // Arabic punctuation, selects "ar".
            if ((c >= '\u0600' && c <= '\u06FF')) { arabic = true; break; }
        }
        return arabic ? "ar" : "en";
    }

    // ── span matching ─────────────────────────────────────────────────

    /** Finds non-overlapping term matches, longest-first with boundary checks. */
    private List<TermMatch> findMatches(String norm) {
        List<TermMatch> all = new ArrayList<>();
        boolean[] taken = new boolean[norm.length()];

        // Keys are tried longest first, and accepted spans are marked in taken. A shorter phrase
        // can never claim text already covered by a longer one. For example, "اعلي سعر" wins over
        // a shorter phrase that sits inside it.
        for (String key : sortedTermKeys) {
            int from = 0;
            while (true) {
                int idx = norm.indexOf(key, from);
                if (idx < 0) break;
                int end = idx + key.length();
                if (isTokenBounded(norm, idx, end) && !isRangeTaken(taken, idx, end)) {
                    // check resolved term for disambiguation
                    LexiconTerm resolved = resolveTerm(key, norm, idx, end);
                    if (resolved != null) {
                        all.add(new TermMatch(resolved, key, idx, end));
                        Arrays.fill(taken, idx, end, true);
                    }
                    from = end;
                } else {
                    // If a hit is rejected, the search restarts one character later so overlapping
                    // occurrences of the same key are still tried. If a hit is accepted, the
                    // search resumes after its end.
                    from = idx + 1;
                }
            }
        }

        all.sort(Comparator.comparingInt(m -> m.start));
        return all;
    }

    private boolean isRangeTaken(boolean[] taken, int start, int end) {
        for (int i = start; i < end; i++) if (taken[i]) return true;
        return false;
    }

    /** Allowed stacked Arabic prefix letters before ال/لـ (fa/waw conjunction, bi/li/ka/sa preposition). */
    private static final java.util.regex.Pattern ARABIC_PREFIX_PATTERN =
          java.util.regex.Pattern.compile("^[وف]?[بلكس]?(ال|ل)?$");

    /** Accepts a match only at token boundaries: right side is end of text or a non-word char. */
    private boolean isTokenBounded(String norm, int start, int end) {
        // The right edge needs a non-word character or the end of text. Any Arabic letter attached
        // after the term, such as a suffix, rejects the match.
        if (end < norm.length() && isWordChar(norm.charAt(end))) return false;
        return isLeftBoundary(norm, start);
    }

    /**
     * Left-boundary rule:
     * - non-word char -> boundary
     * - Latin matches require a clean non-word boundary (never split a word)
     * - Arabic matches may attach only Arabic prefix letters (and/or ال)
     * directly to the whitespace-delimited token, so a word that merely ends
     * with "...رسي" will NOT match the term "رسي".
     */
    private boolean isLeftBoundary(String norm, int start) {
        if (start == 0) return true;
        char before = norm.charAt(start - 1);
        if (!isWordChar(before)) return true;
        // previous char is a word char: the matched term must end a component
        // that satisfies the Arabic prefix rule. Find the start of current token.
        if (!(isArabicLetter(before) && isArabicLetter(norm.charAt(start)))) {
            // A Latin or digit character directly before the match means the match would split a
            // word.
            return false; // Latin/digit continuation (word split) -> reject
        }
        // Walk back over Arabic-block characters to the start of the token. The prefix glued
        // before the match must then fit ARABIC_PREFIX_PATTERN: at most one conjunction, one
        // preposition and one article. "بال" or "وبال" before a term is accepted. Any other
        // leading letters are rejected.
        int ws = start;
        while (ws > 0 && isArabicLetter(norm.charAt(ws - 1))) ws--;
        if (ws > 0 && isWordChar(norm.charAt(ws - 1))) {
            return false; // token is glued to a Latin/digit word char
        }
        java.util.regex.Matcher m = ARABIC_PREFIX_PATTERN.matcher(norm.substring(ws, start));
        return m.matches();
    }

    private static boolean isArabicLetter(char c) {
        return c >= '\u0600' && c <= '\u06FF';
    }

    private boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Applies disambiguation rules for ambiguous terms like "close". */
    private LexiconTerm resolveTerm(String key, String norm, int start, int end) {
        JsonObject rule = disambiguationRules.get(key);
        LexiconTerm base = termIndex.get(key);
        if (rule == null) return base;

        // The context is limited to 40 characters on each side of the match.
        String before = norm.substring(Math.max(0, start - 40), start);
        String after = norm.substring(end, Math.min(norm.length(), end + 40));

        boolean useResolved = ruleApplies(rule, before, after);
        // If the rule applies, "resolve_to" is used. Otherwise "otherwise" is used if present.
        // With neither, the lexicon's own term is kept.
        String targetId = useResolved ? rule.get("resolve_to").getAsString()
                : (rule.has("otherwise") ? rule.get("otherwise").getAsString() : null);
        if (targetId == null) return base;

        // targetId has the form "category/id"
        String[] parts = targetId.split("/", 2);
        if (parts.length == 2) {
            // The target is found by a linear scan. It is only found if the target entry
            // registered at least one phrase, and the base term is returned when it is not found.
            for (LexiconTerm t : termIndex.values()) {
                if (t.category.equals(parts[0]) && t.id.equals(parts[1])) return t;
            }
        }
        return base;
    }

    private boolean ruleApplies(JsonObject rule, String before, String after) {
        String term = rule.get("term").getAsString();
        switch (term) {
            // "close" is resolved when the following text starts with "price" (as in "close
            // price") or when the preceding text ends with an indicator phrase.
            case "close":
                // followed by "price", or preceded by an indicator mention
                return after.trim().startsWith("price") || endsWithIndicator(before);
            case "deviation":
                return containsAny(before, "max", "maximum", "slippage")
                        || containsAny(after, "point", "points");
            case "ema": case "sma": case "المتوسط الاسي":
                // preceded by a method/type keyword or by an indicator mention
                return containsAny(before, "method", "type", "using", "طريقه", "نوع")
                        || endsWithIndicator(before);
            case "اغلاق": // Arabic "close"
                return before.trim().endsWith("سعر") || endsWithIndicator(before);
            case "اعلي سعر":
            case "ادني سعر":
                // This case also applies when the following text begins with a digit, as in a bar
                // count.
                return containsAny(after, "خلال", "اخر") || after.trim().matches("^\\d+.*");
            default:
                return false;
        }
    }

    private boolean endsWithIndicator(String before) {
        String trimmed = before.trim();
        // The check is plain endsWith against every indicator phrase, with no token-boundary test.
        for (String key : sortedTermKeys) {
            LexiconTerm t = termIndex.get(key);
            if (t != null && "indicators".equals(t.category) && trimmed.endsWith(key)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsAny(String text, String... needles) {
        for (String n : needles) if (text.contains(n)) return true;
        return false;
    }

    /** Returns substantive words (Latin + Arabic) not covered by any term match. */
    private List<String> extractUnmatchedTerms(String norm, List<TermMatch> matches) {
        // Matched spans and number spans are masked, so only leftover words are reported.
        boolean[] taken = new boolean[norm.length()];
        for (TermMatch m : matches) Arrays.fill(taken, m.start, m.end, true);
        // also exclude number spans
        for (Pattern p : numberPatterns) {
            java.util.regex.Matcher mm = p.matcher(norm);
            while (mm.find()) Arrays.fill(taken, mm.start(), mm.end(), true);
        }

        Set<String> stop = new HashSet<>(Arrays.asList(
                "a", "an", "the", "is", "are", "be", "to", "of", "on", "in", "at", "it", "its",
                "for", "with", "as", "by", "that", "this", "then", "when", "if", "should", "would",
                "will", "please", "add", "use", "make", "create", "build", "want", "need", "me", "my", "i",
                // Arabic stopwords (in normalized form)
                "الي", "من", "في", "علي", "عن", "هذا", "هذه", "التي", "الذي", "يكون", "تكون", "ان", "بدي", "اريد", "اضف",
                "اعمل", "مع", "لما", "عندما", "اذا", "تداول", "التداول", "ثم", "بعد", "قبل",
                "كل", "بين", "حتي", "لكن", "ايضا"));

        List<String> unmatched = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        // Looping one position past the end, with a space as sentinel, flushes the final word.
        for (int i = 0; i <= norm.length(); i++) {
            char c = i < norm.length() ? norm.charAt(i) : ' ';
            if (i < norm.length() && !taken[i] && isWordChar(c)) {
                word.append(c);
            } else {
                if (word.length() > 0) {
                    String w = word.toString();
                    // Words of two characters or fewer, stopwords and pure digit runs are ignored.
                    // A word partly covered by a match leaves its uncovered pieces as separate
                    // words, except an Arabic prefix glued directly before a match.
                    if (w.length() > 2 && !stop.contains(w) && !w.matches("\\d+")
                            && !(i < norm.length() && taken[i] && ARABIC_PREFIX_PATTERN.matcher(w).matches())) {
                        unmatched.add(w);
                    }
                    word.setLength(0);
                }
            }
        }
        // de-duplicate preserving order
        return new ArrayList<>(new LinkedHashSet<>(unmatched));
    }

    // ── feature collectors ────────────────────────────────────────────

    private void applyStrategyType(StrategySpec spec, List<TermMatch> matches) {
        for (TermMatch m : matches) {
            if ("strategy_types".equals(m.term.category)) {
                spec.template = m.term.getStringOr("template", "expert");
                return; // first wins
            }
        }
    }

    private void collectIndicators(StrategySpec spec, List<TermMatch> matches, String norm) {
        Map<String, Integer> nameCounts = new HashMap<>();
        for (TermMatch m : matches) {
            if (!"indicators".equals(m.term.category)) continue;
            Indicator ind = new Indicator();
            ind.termId = m.term.id;
            ind.function = m.term.getStringOr("function", null);
            ind.signature = m.term.getStringOr("signature", null);
            ind.start = m.start;
            ind.end = m.end;

            // Every indicator entry needs a "function" string, because startsWith is called on it.
            String base = ind.function.startsWith("i") ? ind.function.substring(1) : ind.function;
            int count = nameCounts.merge(base, 1, Integer::sum);
            // The variable name strips the leading "i" and lowercases the rest. The first "iRSI"
            // gives "rsi" and the second gives "rsi_2". Counts are keyed by the name before
            // lowercasing.
            ind.variableName = base.toLowerCase(Locale.ROOT) + (count > 1 ? "_" + count : "");

            if (m.term.json.has("defaults")) {
                JsonObject defs = m.term.json.getAsJsonObject("defaults");
                for (Map.Entry<String, JsonElement> e : defs.entrySet()) {
                    ind.defaults.put(e.getKey(), e.getValue().getAsString());
                }
            }

            // read period number near the indicator
            Integer period = extractPeriodBefore(norm, m.start);
            // A number just before the indicator ("14 rsi" gives 14) takes precedence over one
            // after it. The value only replaces a "period" default that the lexicon already
            // declares.
            if (period == null) {
                period = extractNumberWithUnit(norm, m.end, "period");
            }
            if (period != null && ind.defaults.containsKey("period")) {
                ind.defaults.put("period", String.valueOf(period));
            }

            spec.indicators.add(ind);
        }
    }

    private void collectParameters(StrategySpec spec, List<TermMatch> matches, String norm) {
        for (TermMatch m : matches) {
            if (!"parameters".equals(m.term.category)) continue;
            String value = extractParameterValue(norm, m);
            // The value may be null when no number was found. addMissingWarnings relies on a
            // present-but-null PAR_SL to ask for the stop loss.
            spec.parameters.put(m.term.id, value);
            if (m.term.json.has("requires_block")) {
                spec.blocks.add(m.term.json.get("requires_block").getAsString());
            }
        }
    }

    /**
     * Extracts the numeric value that follows a parameter phrase, while not
     * stealing numbers that belong to a neighboring clause. The value must
     * appear within a short span starting right after the phrase and before
     * any clause separator (comma / semicolon / period not between digits).
     *
     * <p>Falls back to a number placed right before the phrase
     * (e.g. "2% مخاطره").
     */
    private String extractParameterValue(String norm, TermMatch m) {
        final int maxForward = 24; // only look forward within this window
        final int maxBackward = 16;

        // 1) forward: a bare number (with unit) right after the phrase
        String forward = cutAtSeparator(norm.substring(m.end, Math.min(norm.length(), m.end + maxForward)));
        // This allows up to 12 non-digits, taken lazily, then an integer or decimal. "stop loss 50
        // pips" gives "50". The window is already cut at the first clause separator, so "sl, tp
        // 100" finds nothing forward.
        java.util.regex.Matcher fm = Pattern.compile(
                "^\\D{0,12}?(\\d+(?:\\.\\d+)?)").matcher(forward);
        if (fm.find()) return fm.group(1);

        // 2) leading: number immediately before the phrase (within same clause)
        String backwardFull = norm.substring(Math.max(0, m.start - maxBackward), m.start);
        // Only text after the last comma or period (not a decimal point) in the 16-character
        // window counts, so a number from the previous clause is not taken.
        int sep = -1;
        java.util.regex.Matcher sm = Pattern.compile(",|(?<!\\d)\\.|\\.(?!\\d)").matcher(backwardFull);
        while (sm.find()) sep = sm.start();
        String backward = sep >= 0 ? backwardFull.substring(sep + 1) : backwardFull;
        java.util.regex.Matcher bm = Pattern.compile(
                "(\\d+(?:\\.\\d+)?)\\s*(?:pips?|points?|%|نقطه|نقاط)?\\s*$").matcher(backward);
        if (bm.find()) return bm.group(1);

        return null;
    }

    /** Cuts text at the first clause separator (comma, semicolon, or a period not between digits). */
    private String cutAtSeparator(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A period between two digits is a decimal point, not a separator. "1.5" stays whole,
            // while "50." is cut before the period.
            if (c == ',' || c == ';' || (c == '.' && !(i > 0 && i + 1 < s.length()
                    && Character.isDigit(s.charAt(i - 1)) && Character.isDigit(s.charAt(i + 1))))) {
                return s.substring(0, i);
            }
        }
        return s;
    }

    private Integer extractPeriodBefore(String norm, int indicatorStart) {
        // number immediately preceding the indicator mention, e.g. "14 rsi"
        String before = norm.substring(Math.max(0, indicatorStart - 12), indicatorStart);
        // This looks at up to 12 characters before the indicator, for 1 to 4 digits at the end.
        java.util.regex.Matcher m = Pattern.compile("(\\d{1,4})\\s*$").matcher(before);
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private Integer extractNumberWithUnit(String norm, int position, String wantedUnit) {
        String tail = norm.substring(position, Math.min(norm.length(), position + 30));
        for (int i = 0; i < numberPatterns.size(); i++) {
            if (!numberUnits.get(i).equals(wantedUnit)) continue;
            java.util.regex.Matcher mm = numberPatterns.get(i).matcher(tail);
            if (mm.find()) {
                // The lexicon regex must have capture group 1. Decimals are truncated, so "14.5"
                // becomes 14.
                try { return (int) Double.parseDouble(mm.group(1)); } catch (NumberFormatException e) { return null; }
            }
        }
        // fallback: bare number right after the term
        java.util.regex.Matcher mm = Pattern.compile("^\\D{0,6}?(\\d{1,4})\\b").matcher(tail);
        // The fallback allows at most 6 non-digits and 1 to 4 digits. "rsi(14)" gives 14. " period
        // 14" has 8 leading non-digits and yields nothing here. Five or more digits fail the \b
        // check.
        if (mm.find()) {
            try { return Integer.parseInt(mm.group(1)); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private void applyActions(StrategySpec spec, List<TermMatch> matches) {
        for (TermMatch m : matches) {
            if (!"actions".equals(m.term.category)) continue;
            String id = m.term.id;
            // Prefix tests let every ACT_BUY* or ACT_SELL* id enable its direction.
            if (id.startsWith("ACT_BUY")) spec.buyEnabled = true;
            if (id.startsWith("ACT_SELL")) spec.sellEnabled = true;
            if ("ACT_CLOSE_ALL".equals(id)) spec.blocks.add("BLK_CLOSE_ALL");
        }
        // If no explicit direction but indicators present -> both enabled
        if (!spec.buyEnabled && !spec.sellEnabled && !spec.indicators.isEmpty()) {
            // Without an explicit direction, detected indicators enable both sides.
            spec.buyEnabled = true;
            spec.sellEnabled = true;
        }
    }

    private void collectConditions(StrategySpec spec, List<TermMatch> matches, String norm) {
        // Gather condition terms in order
        List<TermMatch> condMatches = new ArrayList<>();
        for (TermMatch m : matches) {
            if ("conditions".equals(m.term.category)) condMatches.add(m);
        }
        if (condMatches.isEmpty()) return;

        for (TermMatch cm : condMatches) {
            Condition cond = new Condition();
            cond.id = cm.term.id;
            cond.kind = cm.term.getStringOr("kind", "comparison");

            // left operand: nearest indicator/source mention before the condition
            String left = findLeftOperand(spec, matches, cm.start);
            // right operand / level
            String right = findRightOperand(spec, matches, cm.end, norm);

            cond.left = left;
            cond.right = right;
            // The level is looked up before the null check below, but a condition without a left
            // operand is dropped and its phrase is reported as unresolved.
            if ("threshold".equals(cond.kind)) {
                // level from the term's default_level for the left indicator
                cond.level = findDefaultLevel(cm.term, cond.left, spec);
            }

            // A requested buy or sell direction decides the side. Otherwise ids in
            // isEntryCondition go to long entries, and every other condition id goes to
            // short entries. Either placement also enables that direction.
            Boolean requested = requestedDirection(matches, cm.start);
            boolean isEntry = requested != null ? requested : isEntryCondition(cm.term.id);
            if (cond.left == null) {
                spec.unresolvedTerms.add(cm.text);
                continue;
            }
            if (isEntry) {
                spec.entryLongConditions.add(cond);
                spec.buyEnabled = true;
            } else {
                spec.entryShortConditions.add(cond);
                spec.sellEnabled = true;
            }
        }
    }

    private Boolean requestedDirection(List<TermMatch> matches, int condStart) {
        TermMatch before = null;
        boolean buy = false, sell = false;
        for (TermMatch m : matches) {
            if (!"actions".equals(m.term.category)) continue;
            boolean b = m.term.id.startsWith("ACT_BUY"), s = m.term.id.startsWith("ACT_SELL");
            if (!b && !s) continue;
            buy |= b;
            sell |= s;
            if (m.end <= condStart && (before == null || m.end > before.end)) before = m;
        }
        if (buy != sell) return buy;
        return before == null ? null : before.term.id.startsWith("ACT_BUY");
    }

    private boolean isEntryCondition(String condId) {
        switch (condId) {
            case "COND_OVERSOLD":
            case "COND_CROSS_ABOVE":
            case "COND_GREATER":
            case "COND_RISING":
                return true;
            default:
                return false;
        }
    }

    private String findLeftOperand(StrategySpec spec, List<TermMatch> matches, int condStart) {
        // nearest indicator/price-source match ending at or before condStart
        TermMatch best = null;
        for (TermMatch m : matches) {
            // The left operand is the match ending closest before the condition, with no limit on
            // distance.
            if (m.end <= condStart && isOperandMatch(m)) {
                if (best == null || m.end > best.end) best = m;
            }
        }
        return best == null ? null : operandName(spec, best);
    }

    private String findRightOperand(StrategySpec spec, List<TermMatch> matches, int condEnd, String norm) {
        TermMatch best = null;
        for (TermMatch m : matches) {
            if (m.start >= condEnd && isOperandMatch(m)) {
                if (best == null || m.start < best.start) best = m;
            }
        }
        // A signed number within 24 characters after the condition is used when it comes before
        // the first price-source or indicator match and is not that indicator's period; otherwise
        // that match is used. "rsi below 30" then gives "30", "above the 200 sma" the sma.
        // numeric constant right after condition
        java.util.regex.Matcher mm = Pattern.compile(
                "^\\D{0,10}?(-?\\d+(?:\\.\\d+)?)")
                .matcher(norm.substring(condEnd, Math.min(norm.length(), condEnd + 24)));
        boolean num = mm.find();
        if (best != null && (!num || best.start <= condEnd + mm.end(1)
                || norm.substring(condEnd + mm.end(1), best.start).isBlank())) return operandName(spec, best);
        return num ? mm.group(1) : null;
    }

    private boolean isOperandMatch(TermMatch m) {
        return "indicators".equals(m.term.category) || "price_sources".equals(m.term.category);
    }

    private String operandName(StrategySpec spec, TermMatch m) {
        if ("indicators".equals(m.term.category)) {
            for (Indicator ind : spec.indicators) {
                // Exact span matching tells repeated instances of one indicator apart. The termId
                // fallback returns the first instance.
                if (ind.start == m.start && ind.end == m.end) return ind.variableName;
            }
            // fallback: find by term id
            for (Indicator ind : spec.indicators) {
                if (ind.termId.equals(m.term.id)) return ind.variableName;
            }
            return null;
        }
        // Every price source maps to "Close[0]", whichever source was named.
        return "Close[0]"; // price source
    }

    private String findDefaultLevel(LexiconTerm condTerm, String indicatorName, StrategySpec spec) {
        if (!condTerm.json.has("default_level")) return null;
        JsonObject levels = condTerm.json.getAsJsonObject("default_level");
        // try to match indicator id to its level key
        for (Indicator ind : spec.indicators) {
            // "default_level" is keyed by indicator termId, not by variable name.
            if (ind.variableName.equals(indicatorName) && levels.has(ind.termId))
                return levels.get(ind.termId).getAsString();
        }
        return null;
    }

    private void deriveBlocks(StrategySpec spec) {
        if (spec.buyEnabled) spec.blocks.add("BLK_ENTRY_LONG");
        if (spec.sellEnabled) spec.blocks.add("BLK_ENTRY_SHORT");
        if (!spec.exitLongConditions.isEmpty() || !spec.exitShortConditions.isEmpty())
            spec.blocks.add("BLK_EXIT_SIGNAL");
        if (spec.parameters.containsKey("PAR_MAX_TRADES")) spec.blocks.add("BLK_MAX_TRADES_GUARD");
        if (spec.parameters.containsKey("PAR_BUY_MULTIPLIER")
                || spec.parameters.containsKey("PAR_SELL_MULTIPLIER")) spec.blocks.add("BLK_LOT_MULTIPLIER");
    }

    private void addMissingWarnings(StrategySpec spec) {
        String lang = spec.language;
        // containsKey together with a null value means the stop loss was named without a number.
        // An absent key does not trigger this question.
        if (spec.parameters.containsKey("PAR_SL") && spec.parameters.get("PAR_SL") == null) {
            spec.clarifications.add(clarificationQuestion("missing_stop_loss", lang));
        }
        if (!spec.parameters.containsKey("PAR_LOT") && !spec.parameters.containsKey("PAR_RISK_PERCENT")) {
            spec.clarifications.add(clarificationQuestion("missing_lot_size", lang));
        }
        if (spec.exitLongConditions.isEmpty() && spec.exitShortConditions.isEmpty()
                && !spec.parameters.containsKey("PAR_TP") && !spec.parameters.containsKey("PAR_SL")) {
            spec.clarifications.add(clarificationQuestion("missing_exit", lang));
        }
        if (!spec.unresolvedTerms.isEmpty()) {
            String q = clarificationQuestion("unresolved_terms", lang);
            // The lexicon text must contain "{terms}" for the list to appear. A missing question
            // is skipped.
            if (q != null) spec.clarifications.add(q.replace("{terms}", String.join(", ", spec.unresolvedTerms)));
        }
    }

    /** Returns the clarification question text for the given key (en/ar). */
    private String clarificationQuestion(String key, String language) {
        if (!lexicon.has("clarification_questions")) return null;
        JsonObject group = lexicon.getAsJsonObject("clarification_questions");
        if (!group.has(key)) return null;
        JsonObject qs = group.getAsJsonObject(key);
        // This falls back to "en" when the language has no text, and returns null when neither
        // exists.
        String lang = qs.has(language) ? language : "en";
        return qs.has(lang) ? qs.get(lang).getAsString() : null;
    }

    public int getTermCount() { return termIndex.size(); }

    public JsonObject getLexicon() { return lexicon; }
}
