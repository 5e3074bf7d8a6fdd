package com.zalronix.bsl.generator;

import com.google.gson.JsonArray;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BSLIntentParser — deterministic natural-language front-end.
 *
 * <p>Parses a free-text trading strategy description (English or Arabic) into a
 * {@link StrategyIntent} by scanning the bilingual lexicon at
 * {@code /bsl/bsl-intent-lexicon.json}.
 *
 * <p>Processing steps:
 * <ol>
 *   <li>normalise (Arabic alef/ta-marbuta/diacritics folded),</li>
 *   <li>match every trigger phrase against the term index (longest-first,
 *       word-boundary, span-consuming),</li>
 *   <li>resolve {@code disambiguation} overloads with nearby context,</li>
 *   <li>bind numeric parameters to nearby triggers,</li>
 *   <li>derive direction, conditions, required blocks, and clarifications.</li>
 * </ol>
 *
 * <p>It does not author code; it only produces a {@link StrategyIntent}.
 */
public class BSLIntentParser {

    private static final String LEXICON_RESOURCE = "/bsl/bsl-intent-lexicon.json";

    private JsonObject lexicon;
    /** Normalised term → lexicon entry (first definition wins). */
    private final Map<String, LexEntry> termIndex = new HashMap<>();
    /** All terms sorted by length desc for longest-match scanning. */
    private final List<String> termsByLength = new ArrayList<>();
    /** Overloaded terms requiring context disambiguation. */
    private final Map<String, JsonObject> disambiguation = new HashMap<>();
    /** Compiled number patterns in lexicon order. */
    private final List<Pattern> numberPatterns = new ArrayList<>();
    private final List<String> numberUnits = new ArrayList<>();

    public BSLIntentParser() {
        loadLexicon();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Public data model
    // ─────────────────────────────────────────────────────────────────────────

    /** A single indexed lexicon term pointing back at its entry. */
    public static class LexEntry {
        public final String section;     // e.g. "indicators", "conditions"
        public final String id;          // e.g. "IND_RSI", "COND_OVERBOUGHT"
        public final JsonObject data;
        public LexEntry(String section, String id, JsonObject data) {
            this.section = section; this.id = id; this.data = data;
        }
        public String getString(String key, String def) {
            return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : def;
        }
        @Override public String toString() { return section + "/" + id; }
    }

    /** A phrase found in the input that matched a lexicon entry. */
    public static class Match {
        public final LexEntry entry;
        public final String term;     // matched (normalised) surface
        public final int start;
        public final int end;
        public Match(LexEntry entry, String term, int start, int end) {
            this.entry = entry; this.term = term; this.start = start; this.end = end;
        }
    }

    /** An indicator the strategy needs, with bound parameters and a variable name. */
    public static class IndicatorUse {
        public String lexId;             // IND_RSI
        public String function;          // iRSI
        public String signature;
        public String variableName;      // rsi, ema_2
        public Map<String, String> arguments = new LinkedHashMap<>(); // name → value/expr
        public int barShift = 0;
        public int matchStart = -1, matchEnd = -1;
        @Override public String toString() { return variableName + " = " + function + arguments.values(); }
    }

    /** One comparison in an entry/exit clause. */
    public static class ConditionClause {
        public String conditionId;       // COND_CROSS_ABOVE
        public String kind;              // e.g. comparison/threshold
        public String left;              // operand expression
        public String right;             // operand expression or number
        public String level;             // resolved threshold (e.g. "70")
        public String rendered;          // display text
        @Override public String toString() {
            return rendered != null ? rendered : conditionId + "(" + left + ", " + right + ")";
        }
    }

    /** The structured understanding of a natural-language strategy description. */
    public static class StrategyIntent {
        public String originalText;
        public String detectedLanguage = "en";
        public String strategyType = "expert";
        public String strategyName = "GeneratedStrategy";
        public List<IndicatorUse> indicators = new ArrayList<>();
        public List<ConditionClause> longEntry = new ArrayList<>();
        public List<ConditionClause> shortEntry = new ArrayList<>();
        public List<ConditionClause> longExit = new ArrayList<>();
        public List<ConditionClause> shortExit = new ArrayList<>();
        public Map<String, String> parameters = new LinkedHashMap<>(); // PAR_X → extracted value (may be null)
        public Set<String> requiredBlocks = new LinkedHashSet<>();
        public List<String> unresolvedTerms = new ArrayList<>();
        public List<String> clarifications = new ArrayList<>();
        public boolean wantsLong = false;
        public boolean wantsShort = false;
        /**
         * Parameters and exits are ignored here, so an intent holding only parameters counts as
         * empty.
         */
        public boolean isEmpty() { return indicators.isEmpty() && longEntry.isEmpty() && shortEntry.isEmpty(); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Loading
    // ─────────────────────────────────────────────────────────────────────────

    private void loadLexicon() {
        try (InputStream is = BSLIntentParser.class.getResourceAsStream(LEXICON_RESOURCE)) {
            if (is == null) {
                throw new IllegalStateException("Lexicon resource not found on classpath: " + LEXICON_RESOURCE);
            }
            lexicon = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            // The not-found exception above is also caught here and rethrown with this message,
            // with the original as its cause.
            throw new IllegalStateException("Failed to load BSL intent lexicon", e);
        }

        // Index every trigger phrase (both languages) across all sections.
        String[] sections = {"indicators", "conditions", "logic_operators", "actions",
                "parameters", "timeframes", "price_sources", "ma_methods", "strategy_types"};
        // Section order matters: because the first registration wins, a term listed in two
        // sections belongs to the earlier one here.
        for (String section : sections) {
            if (!lexicon.has(section)) continue;
            JsonArray arr = lexicon.getAsJsonArray(section);
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                // Entries are keyed by "id", or by "constant" when there is no id; entries with
                // neither are not indexed.
                String id = obj.has("id") ? obj.get("id").getAsString()
                        : (obj.has("constant") ? obj.get("constant").getAsString() : null);
                if (id == null) continue;
                LexEntry entry = new LexEntry(section, id, obj);
                indexTerms(entry, obj, "terms_en");
                indexTerms(entry, obj, "terms_ar");
            }
        }
        // Ties are broken alphabetically so that, among equal-length overlapping terms, the one
        // that wins does not depend on HashMap iteration order.
        termsByLength.addAll(termIndex.keySet());
        termsByLength.sort((a, b) -> {
            int c = Integer.compare(b.length(), a.length());
            return c != 0 ? c : a.compareTo(b);
        });

        // Disambiguation rules keyed by their trigger term.
        if (lexicon.has("disambiguation")) {
            JsonObject disamb = lexicon.getAsJsonObject("disambiguation");
            if (disamb.has("rules")) {
                for (JsonElement el : disamb.getAsJsonArray("rules")) {
                    JsonObject rule = el.getAsJsonObject();
                    // Keys are normalised so they compare equal to the normalised terms used as
                    // lookup keys in termIndex.
                    disambiguation.put(normalise(rule.get("term").getAsString()), rule);
                }
            }
        }

        // Numeric patterns in declared order.
        if (lexicon.has("number_patterns")) {
            // Patterns and units are parallel lists, so the unit at index i belongs to the pattern
            // at index i.
            for (JsonElement el : lexicon.getAsJsonObject("number_patterns").getAsJsonArray("patterns")) {
                JsonObject p = el.getAsJsonObject();
                numberPatterns.add(Pattern.compile(p.get("regex").getAsString(), Pattern.CASE_INSENSITIVE));
                numberUnits.add(p.get("unit").getAsString());
            }
        }
    }

    private void indexTerms(LexEntry entry, JsonObject obj, String field) {
        if (!obj.has(field)) return;
        for (JsonElement t : obj.getAsJsonArray(field)) {
            String term = normalise(t.getAsString());
            // A term that normalises to empty is skipped, since an empty string would be found at
            // every index.
            if (term.isEmpty()) continue;
            // first registration wins
            termIndex.putIfAbsent(term, entry);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Normalisation
    // ─────────────────────────────────────────────────────────────────────────

    /** Canonical Arabic/English normalisation. */
    public static String normalise(String text) {
        if (text == null) return "";
        // Lexicon terms and input both pass through here, so the folding must stay identical for
        // both. Stripping marks and collapsing whitespace change the length, so match offsets are
        // valid only in the normalised string and not in the original text.
        String t = Normalizer.normalize(text, Normalizer.Form.NFKC);
        // Locale.ROOT keeps lowercasing independent of the default locale.
        t = t.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(t.length());
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Arabic-Indic and Extended digits → Latin
            if (c >= '٠' && c <= '٩') { sb.append((char) ('0' + (c - '٠'))); continue; }
            // Eastern Arabic-Indic digits fold to Latin too, so "١٤" and "۱۴" both become "14" for
            // the ASCII number patterns.
            if (c >= '۰' && c <= '۹') { sb.append((char) ('0' + (c - '۰'))); continue; }
            // strip Arabic diacritics + tatweel
            if ((c >= 0x064B && c <= 0x0652) || c == 0x0640) continue;
            // Hamza-carrying alef forms fold to bare alef, ta marbuta to ha and alef maqsura to
            // ya. The Arabic literals in this class, such as stopwords and the disambiguation
            // cases, are written in this folded form.
            switch (c) {
                case 'أ': case 'إ': case 'آ': case 'ٱ': sb.append('ا'); break;
                case 'ة': sb.append('ه'); break;
                case 'ى': sb.append('ي'); break;
                default: sb.append(c);
            }
        }
        // Whitespace runs collapse to one space, so multi-word terms match regardless of spacing
        // in the input.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Parsing
    // ─────────────────────────────────────────────────────────────────────────

    /** Parse a free-text strategy description into a {@link StrategyIntent}. */
    public StrategyIntent parse(String text) {
        StrategyIntent intent = new StrategyIntent();
        intent.originalText = text == null ? "" : text;
        // Null or blank input returns at once with only the missing-exit question, in English.
        if (text == null || text.trim().isEmpty()) {
            intent.clarifications.add(question("missing_exit", "en"));
            return intent;
        }

        String norm = normalise(text);
        // Language is detected on the raw text; any character in the Arabic block, including
        // Arabic-Indic digits, marks it as Arabic.
        intent.detectedLanguage = detectLanguage(text);

        List<Match> matches = findMatches(norm);
        // Unresolved terms come from the raw scan, before buildConditions adds its own unresolved
        // triggers.
        intent.unresolvedTerms.addAll(findUnmatchedSpans(norm, matches));

        applyStrategyType(intent, matches);
        // Step order matters. Indicators must exist before directions take their default and
        // before conditions turn operands into variable names. Blocks are derived after conditions
        // because conditions also set wantsLong and wantsShort.
        collectIndicators(intent, matches, norm);
        collectParameters(intent, matches, norm);
        collectDirections(intent, matches);
        buildConditions(intent, matches, norm);
        deriveBlocks(intent);
        buildClarifications(intent);
        return intent;
    }

    /** Longest-first, span-consuming, word-boundary-aware phrase scan. */
    private List<Match> findMatches(String norm) {
        List<Match> out = new ArrayList<>();
        boolean[] consumed = new boolean[norm.length()];
        // Terms are tried longest first and each accepted match marks its characters consumed, so
        // a longer phrase claims its span before any shorter term inside it can, and the result
        // never has overlapping matches.
        for (String term : termsByLength) {
            int from = 0;
            while (true) {
                int idx = norm.indexOf(term, from);
                if (idx < 0) break;
                int end = idx + term.length();
                if (isWordBoundary(norm, idx, end) && !isConsumed(consumed, idx, end)) {
                    LexEntry entry = resolveEntry(term, norm, idx, end);
                    if (entry != null) {
                        out.add(new Match(entry, term, idx, end));
                        Arrays.fill(consumed, idx, end, true);
                    }
                    from = end;
                } else {
                    // A rejected occurrence advances by one character, not past the term, so a
                    // later overlapping occurrence of the same term is still found.
                    from = idx + 1;
                }
            }
        }
        // The scan runs in term-length order, so matches are re-sorted by position;
        // applyStrategyType and buildConditions rely on text order.
        out.sort(Comparator.comparingInt(m -> m.start));
        return out;
    }

    private boolean isConsumed(boolean[] consumed, int start, int end) {
        for (int i = start; i < end; i++) if (consumed[i]) return true;
        return false;
    }

    /**
     * Clitic-aware word boundaries. The trailing edge must not be a word character;
     * the leading edge may be preceded by a purely-clitic Arabic prefix within the
     * same token (e.g. {@code وال}, {@code لل}, {@code بال}).
     */
    private boolean isWordBoundary(String s, int start, int end) {
        // Only the trailing edge is strict: a term followed by any letter, digit or underscore
        // never matches, so no Arabic suffix is allowed.
        if (end < s.length() && isWordChar(s.charAt(end))) return false;
        return isStartBoundary(s, start);
    }

    /** Start-edge rule for a match beginning at {@code start}. */
    private boolean isStartBoundary(String s, int start) {
        if (start == 0) return true;
        char before = s.charAt(start - 1);
        if (!isWordChar(before)) return true;
        // Arabic letters count as word characters, so a term glued to a preceding Arabic run is
        // accepted only when that whole run is a clitic prefix; for a term starting at the fourth
        // letter of "بالمتوسط", the prefix "بال" fits ARABIC_CLITIC.
        if (isArabic(before) && isArabic(s.charAt(start))) {
            int tokStart = start;
            while (tokStart > 0 && isArabic(s.charAt(tokStart - 1))) tokStart--;
            // If the Arabic run itself follows another word character, such as a Latin letter or a
            // digit, the prefix is not a separate token and the match is rejected.
            if (tokStart > 0 && isWordChar(s.charAt(tokStart - 1))) return false;
            return ARABIC_CLITIC.matcher(s.substring(tokStart, start)).matches();
        }
        // A non-Arabic word character directly before the term, or an Arabic one before a term
        // that starts with a non-Arabic character, is never a boundary.
        return false;
    }

    /** Whole-token clitic: optional و/ف, then optional ب/ل/ك/س, then optional ال or ل. */
    private static final Pattern ARABIC_CLITIC =
            Pattern.compile("^[وف]?[بلكس]?(ال|ل)?$");
    private static boolean isArabic(char c) { return c >= 0x0600 && c <= 0x06FF; }

    private boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Resolve an overloaded term using context; defaults to the index winner. */
    private LexEntry resolveEntry(String term, String norm, int start, int end) {
        JsonObject rule = disambiguation.get(term);
        LexEntry base = termIndex.get(term);
        if (rule == null) return base;

        // Context is limited to 40 characters on each side of the trigger in the normalised text.
        String before = norm.substring(Math.max(0, start - 40), start);
        String after = norm.substring(end, Math.min(norm.length(), end + 40));
        boolean isCondition = matchesDisambiguationContext(rule, before, after);
        String target = isCondition ? rule.get("resolve_to").getAsString()
                : (rule.has("otherwise") ? rule.get("otherwise").getAsString() : null);
        if (target == null) return base;

        String[] parts = target.split("/", 2);
        if (parts.length != 2) return base;
        // The "section/id" target is looked up among indexed entries, so it resolves only to an
        // entry that owns at least one term; otherwise the index winner is kept.
        for (LexEntry e : termIndex.values()) {
            if (e.section.equals(parts[0]) && e.id.equals(parts[1])) return e;
        }
        return base;
    }

    /** Context test for the disambiguated reading of an overloaded term. */
    private boolean matchesDisambiguationContext(JsonObject rule, String before, String after) {
        String term = rule.get("term").getAsString();
        // The switch compares the raw lexicon string. A rule gets a context test only if its term
        // is written exactly as one of these labels; any other term reads as false and takes its
        // "otherwise" target.
        switch (term) {
            case "close": // followed by "price" or preceded by an indicator
                return after.trim().startsWith("price") || endsWithIndicator(before);
            case "اغلاق": // preceded by سعر or by an indicator
                return before.trim().endsWith("سعر") || endsWithIndicator(before);
            case "sma": case "ema": case "المتوسط الاسي": // MA-method context or preceded by an indicator
                return containsAny(before, "method", "type", "using", "طريقه", "نوع") || endsWithIndicator(before);
            case "deviation": // slippage context before or "point"(s) after
                return containsAny(before, "max", "maximum", "slippage") || containsAny(after, "point", "points");
            case "اعلي سعر": case "ادني سعر": // bar-window context follows
                return containsAny(after, "خلال", "اخر") || after.trim().matches("^\\d+.*");
            default:
                return false;
        }
    }

    private boolean endsWithIndicator(String before) {
        String b = before.trim();
        for (String term : termsByLength) {
            LexEntry e = termIndex.get(term);
            // This is a plain suffix test on the trimmed window with no word-boundary check, so
            // any indicator term that ends the preceding text counts.
            if (e != null && "indicators".equals(e.section) && b.endsWith(term)) return true;
        }
        return false;
    }

    private boolean containsAny(String s, String... needles) {
        for (String n : needles) if (s.contains(n)) return true;
        return false;
    }

    /** Tokens not covered by any lexicon/number match, minus stopwords → unresolved. */
    private List<String> findUnmatchedSpans(String norm, List<Match> matches) {
        boolean[] covered = new boolean[norm.length()];
        for (Match m : matches) Arrays.fill(covered, m.start, m.end, true);
        // Spans matched by the lexicon number patterns also count as covered.
        for (Pattern p : numberPatterns) {
            Matcher mm = p.matcher(norm);
            while (mm.find()) Arrays.fill(covered, mm.start(), mm.end(), true);
        }

        // Stopwords are written in normalised form because they are compared with tokens from the
        // normalised text.
        Set<String> stop = new HashSet<>(Arrays.asList(
                "a", "an", "the", "is", "are", "be", "to", "of", "on", "in", "at", "it",
                "its", "for", "with", "as", "by", "that", "this", "then", "when", "if",
                "should", "would", "will", "please", "add", "use", "make", "create",
                "build", "want", "need", "me", "my", "i",
                "الى", "من", "في", "علي", "عن", "هذا", "هذه", "التي", "الذي", "يكون",
                "تكون", "ان", "بدي", "اريد", "اضف", "اعمل", "مع", "لما", "عندما", "اذا",
                // common Arabic connectives/particles and trading vocabulary
                "تداول", "التداول", "ثم", "بعد", "قبل", "كل", "بين", "حتي", "لكن", "ايضا"
        ));
        List<String> unresolved = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Looping one past the end with a space sentinel flushes the last token.
        for (int i = 0; i <= norm.length(); i++) {
            char c = i == norm.length() ? ' ' : norm.charAt(i);
            if (i < norm.length() && !covered[i] && isWordChar(c)) {
                cur.append(c);
            } else {
                if (cur.length() > 0) {
                    String tok = cur.toString();
                    // Tokens of one or two characters, stopwords and pure digit runs are never
                    // reported.
                    if (tok.length() > 2 && !stop.contains(tok) && !tok.matches("\\d+")) {
                        unresolved.add(tok);
                    }
                    cur.setLength(0);
                }
            }
        }
        // de-duplicate preserving order
        return new ArrayList<>(new LinkedHashSet<>(unresolved));
    }

    private void applyStrategyType(StrategyIntent intent, List<Match> matches) {
        for (Match m : matches) {
            // Only the first strategy-type phrase in text order counts.
            if ("strategy_types".equals(m.entry.section)) {
                intent.strategyType = m.entry.getString("template", "expert");
                break;
            }
        }
    }

    // ── Indicators ────────────────────────────────────────────────────────────

    private void collectIndicators(StrategyIntent intent, List<Match> matches, String norm) {
        Map<String, Integer> fnOccurrence = new HashMap<>();
        for (Match m : matches) {
            if (!"indicators".equals(m.entry.section)) continue;
            IndicatorUse use = new IndicatorUse();
            use.lexId = m.entry.id;
            use.function = m.entry.getString("function", null);
            use.signature = m.entry.getString("signature", null);
            use.matchStart = m.start;
            use.matchEnd = m.end;

            // variable name (rsi, ema_2, ...)
            String base = use.function.startsWith("i") ? use.function.substring(1) : use.function;
            // Occurrences are counted per name after a leading "i" is removed, so two iEMA
            // triggers give "ema" and "ema_2".
            int n = fnOccurrence.merge(base, 1, Integer::sum);
            use.variableName = base.toLowerCase(Locale.ROOT) + (n > 1 ? "_" + n : "");

            // default arguments
            if (m.entry.data.has("defaults")) {
                JsonObject defaults = m.entry.data.getAsJsonObject("defaults");
                for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
                    use.arguments.put(e.getKey(), e.getValue().getAsString());
                }
            }
            // bind a nearby integer as the period
            Integer lenBefore = findNumberBefore(norm, m.start);
            if (lenBefore == null) lenBefore = findNumberNear(norm, m.end, "period");
            if (lenBefore != null && use.arguments.containsKey("period")) {
                use.arguments.put("period", String.valueOf(lenBefore));
            }
            intent.indicators.add(use);
        }
    }

    /** An integer immediately preceding a trigger. */
    private Integer findNumberBefore(String norm, int triggerStart) {
        // Only a 1-4 digit run at the end of a 12-character window counts, with nothing but
        // whitespace after it, so a word between the number and the trigger prevents binding.
        String window = norm.substring(Math.max(0, triggerStart - 12), triggerStart);
        Matcher m = Pattern.compile("(\\d{1,4})\\s*$").matcher(window);
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    private Integer findNumberNear(String norm, int triggerEnd, String unit) {
        String window = norm.substring(triggerEnd, Math.min(norm.length(), triggerEnd + 30));
        // Patterns with the requested unit are tried in lexicon order and the first hit wins. Its
        // group 1 must hold the number, and a fractional value is truncated toward zero.
        for (int i = 0; i < numberPatterns.size(); i++) {
            if (!numberUnits.get(i).equals(unit)) continue;
            Matcher m = numberPatterns.get(i).matcher(window);
            if (m.find()) {
                try { return (int) Double.parseDouble(m.group(1)); } catch (NumberFormatException e) { return null; }
            }
        }
        // bare integer at the start of the window
        Matcher m = Pattern.compile("^\\D{0,6}?(\\d{1,4})\\b").matcher(window);
        // As a fallback, up to six non-digits may precede the first 1-4 digit number in the
        // window.
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    // ── Parameters ────────────────────────────────────────────────────────────

    private void collectParameters(StrategyIntent intent, List<Match> matches, String norm) {
        for (Match m : matches) {
            if (!"parameters".equals(m.entry.section)) continue;
            String value = extractParameterValue(norm, m);
            // The key is stored even when no value is found: null marks a parameter mentioned
            // without a number, which buildClarifications relies on. A repeated trigger overwrites
            // the earlier value.
            intent.parameters.put(m.entry.id, value);
            if (m.entry.data.has("requires_block")) {
                intent.requiredBlocks.add(m.entry.data.get("requires_block").getAsString());
            }
        }
    }

    /**
     * Extract the value for a parameter trigger. Search order:
     *  1. (forward) immediately after the trigger, in the same clause,
     *  2. (backward) in the text just before the trigger — handles Arabic where the
     *     number precedes the noun,
     *  3. null when no value was found.
     */
    private String extractParameterValue(String norm, Match m) {
        String after = stopAtClause(norm.substring(m.end, Math.min(norm.length(), m.end + 24)));
        Matcher pm = Pattern.compile("^\\D{0,12}?(\\d+(?:\\.\\d+)?)").matcher(after);
        // For the trigger "stop loss" in "stop loss 30 pips", the forward search yields "30";
        // decimals such as "0.5" stay whole.
        if (pm.find()) return pm.group(1);

        // Find the number directly preceding the trigger, allowing only whitespace
        // and an optional unit in between, and never past a ',' or '.'.
        String before = norm.substring(Math.max(0, m.start - 16), m.start);
        // The backward window starts after the last ',' or '.', so a number from the previous
        // clause is not taken.
        int sep = -1;
        for (int i = 0; i < before.length(); i++) {
            char c = before.charAt(i);
            if (c == ',' || (c == '.' && !(i > 0 && i + 1 < before.length()
                    && Character.isDigit(before.charAt(i - 1)) && Character.isDigit(before.charAt(i + 1))))) {
                sep = i;
            }
        }
        if (sep >= 0) before = before.substring(sep + 1);
        Matcher bm = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(?:pips?|points?|%|نقطه|نقاط)?\\s*$")
                .matcher(before);
        if (bm.find()) return bm.group(1);
        return null;
    }

    /** Cut a post-trigger window at the first clause boundary (',', '.', ';') so values
     *  never bleed across sentences. A '.' between two digits is a decimal point and
     *  is kept. */
    private String stopAtClause(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ',' && c != '.' && c != ';') continue;
            // A '.' between two digits is a decimal point, so in "1.5, then" the window keeps
            // "1.5" and is cut at the comma.
            if (c == '.' && i > 0 && i + 1 < s.length()
                    && Character.isDigit(s.charAt(i - 1)) && Character.isDigit(s.charAt(i + 1))) {
                continue;
            }
            return s.substring(0, i);
        }
        return s;
    }

    // ── Direction + Conditions ────────────────────────────────────────────────

    private void collectDirections(StrategyIntent intent, List<Match> matches) {
        for (Match m : matches) {
            if (!"actions".equals(m.entry.section)) continue;
            String id = m.entry.id;
            // Matching is by prefix, so any action id starting with ACT_BUY or ACT_SELL sets a
            // direction.
            if (id.startsWith("ACT_BUY")) intent.wantsLong = true;
            if (id.startsWith("ACT_SELL")) intent.wantsShort = true;
            if ("ACT_CLOSE_ALL".equals(id)) intent.requiredBlocks.add("BLK_CLOSE_ALL");
        }
        // Default to both directions only when indicators were named but no explicit
        // buy/sell action was given.
        if (!intent.wantsLong && !intent.wantsShort && !intent.indicators.isEmpty()) {
            intent.wantsLong = true;
            intent.wantsShort = true;
        }
    }

    private void buildConditions(StrategyIntent intent, List<Match> matches, String norm) {
        // Gather condition matches in order of appearance.
        List<Match> condMatches = new ArrayList<>();
        for (Match m : matches) {
            if ("conditions".equals(m.entry.section)) condMatches.add(m);
        }
        if (condMatches.isEmpty()) return;

        for (Match cm : condMatches) {
            ConditionClause clause = new ConditionClause();
            clause.conditionId = cm.entry.id;
            clause.kind = cm.entry.getString("kind", "comparison");
            clause.left = operandBefore(intent, matches, cm.start);
            clause.right = operandAfter(intent, matches, cm.end, norm);
            if ("threshold".equals(clause.kind)) {
                clause.level = thresholdLevel(cm.entry, clause.left, intent);
            }
            boolean bullish = isBullish(cm.entry.id);

            // A condition with no operand before it is reported as unresolved and dropped, so it
            // sets no direction.
            if (clause.left == null) {
                intent.unresolvedTerms.add(cm.term);
                continue;
            }

            // Any condition id not listed in isBullish, including an unknown one, is filed as a
            // short entry.
            if (bullish) {
                intent.longEntry.add(clause);
                intent.wantsLong = true;
            } else {
                intent.shortEntry.add(clause);
                intent.wantsShort = true;
            }
        }
    }

    /** Is this condition a "go long" style signal? (vs short) */
    private boolean isBullish(String conditionId) {
        switch (conditionId) {
            case "COND_CROSS_ABOVE": case "COND_GREATER": case "COND_RISING":
            case "COND_OVERSOLD": return true;
            default: return false;
        }
    }

    private String operandBefore(StrategyIntent intent, List<Match> matches, int triggerStart) {
        Match best = null;
        for (Match m : matches) {
            // The nearest operand that ends before the trigger is taken, at any distance and
            // across clause boundaries.
            if (m.end <= triggerStart && isOperand(m)) {
                if (best == null || m.end > best.end) best = m;
            }
        }
        return best == null ? null : operandExpression(intent, best);
    }

    private String operandAfter(StrategyIntent intent, List<Match> matches, int triggerEnd, String norm) {
        Match best = null;
        for (Match m : matches) {
            if (m.start >= triggerEnd && isOperand(m)) {
                if (best == null || m.start < best.start) best = m;
            }
        }
        if (best != null) return operandExpression(intent, best);
        // numeric right operand
        Matcher m = Pattern.compile("^\\D{0,10}?(-?\\d+(?:\\.\\d+)?)")
                .matcher(norm.substring(triggerEnd, Math.min(norm.length(), triggerEnd + 24)));
        // With no operand after the trigger, a number, possibly negative, within the next 24
        // characters becomes the right side; "above 50" gives "50".
        if (m.find()) return m.group(1);
        return null;
    }

    private boolean isOperand(Match m) {
        return "indicators".equals(m.entry.section) || "price_sources".equals(m.entry.section);
    }

    /** Render an operand match as a BSL expression (indicator var or price series). */
    private String operandExpression(StrategyIntent intent, Match m) {
        // An indicator operand maps to the variable of its IndicatorUse, preferring the one built
        // from this exact span. Every price source renders as Close[0], whichever price term
        // matched.
        if ("indicators".equals(m.entry.section)) {
            // prefer the use whose span matches this trigger
            for (IndicatorUse u : intent.indicators) {
                if (u.matchStart == m.start && u.matchEnd == m.end) return u.variableName;
            }
            for (IndicatorUse u : intent.indicators) {
                if (u.lexId.equals(m.entry.id)) return u.variableName;
            }
            return null;
        }
        // price source
        return "Close[0]";
    }

    /** Resolve a threshold level from the condition's per-indicator defaults. */
    private String thresholdLevel(LexEntry condEntry, String leftExpr, StrategyIntent intent) {
        if (!condEntry.data.has("default_level")) return null;
        JsonObject defaults = condEntry.data.getAsJsonObject("default_level");
        // find the indicator use this threshold refers to
        for (IndicatorUse u : intent.indicators) {
            // default_level is keyed by indicator lex id, so a level is found only when the left
            // operand is the variable of a listed indicator.
            if (u.variableName.equals(leftExpr) && defaults.has(u.lexId)) {
                return defaults.get(u.lexId).getAsString();
            }
        }
        return null;
    }

    // ── Required blocks + clarifications ──────────────────────────────────────

    private void deriveBlocks(StrategyIntent intent) {
        // requiredBlocks is a LinkedHashSet, so repeats are ignored and insertion order is kept.
        if (intent.wantsLong) intent.requiredBlocks.add("BLK_ENTRY_LONG");
        if (intent.wantsShort) intent.requiredBlocks.add("BLK_ENTRY_SHORT");
        if (!intent.longExit.isEmpty() || !intent.shortExit.isEmpty()) {
            intent.requiredBlocks.add("BLK_EXIT_SIGNAL");
        }
        if (intent.parameters.containsKey("PAR_MAX_TRADES")) {
            intent.requiredBlocks.add("BLK_MAX_TRADES_GUARD");
        }
        if (intent.parameters.containsKey("PAR_BUY_MULTIPLIER") || intent.parameters.containsKey("PAR_SELL_MULTIPLIER")) {
            intent.requiredBlocks.add("BLK_LOT_MULTIPLIER");
        }
    }

    private void buildClarifications(StrategyIntent intent) {
        String lang = intent.detectedLanguage;
        // A stop loss is asked for only when one was mentioned but no value was bound to it.
        if (intent.parameters.containsKey("PAR_SL") && intent.parameters.get("PAR_SL") == null) {
            intent.clarifications.add(question("missing_stop_loss", lang));
        }
        if (!intent.parameters.containsKey("PAR_LOT") && !intent.parameters.containsKey("PAR_RISK_PERCENT")) {
            intent.clarifications.add(question("missing_lot_size", lang));
        }
        // With no exit clauses, a mention of take profit or stop loss still counts as an exit.
        if (intent.longExit.isEmpty() && intent.shortExit.isEmpty()
                && !intent.parameters.containsKey("PAR_TP") && !intent.parameters.containsKey("PAR_SL")) {
            intent.clarifications.add(question("missing_exit", lang));
        }
        if (!intent.unresolvedTerms.isEmpty()) {
            String tmpl = question("unresolved_terms", lang);
            if (tmpl != null) {
                intent.clarifications.add(tmpl.replace("{terms}", String.join(", ", intent.unresolvedTerms)));
            }
        }
    }

    private String question(String key, String lang) {
        if (!lexicon.has("clarification_questions")) return null;
        JsonObject qs = lexicon.getAsJsonObject("clarification_questions");
        if (!qs.has(key)) return null;
        JsonObject q = qs.getAsJsonObject(key);
        // Falls back to English when the lexicon has no text for the detected language; a missing
        // key gives null.
        String resolved = q.has(lang) ? lang : "en";
        return q.has(resolved) ? q.get(resolved).getAsString() : null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Utilities
    // ─────────────────────────────────────────────────────────────────────────

    /** Returns "ar" if the text contains any Arabic-block character, else "en". */
    public static String detectLanguage(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x0600 && c <= 0x06FF) return "ar";
        }
        return "en";
    }

    /** Number of indexed trigger phrases. */
    public int getTermCount() { return termIndex.size(); }

    /** Raw lexicon accessor. */
    public JsonObject getLexicon() { return lexicon; }
}
