/*
 * Finds which source dialect and program type a text most likely uses by matching weighted regular
 * expressions against a copy that has its comments removed and its string literals blanked. C#
 * markers are scored first and end the search once they reach 25. Otherwise the classic and
 * extended tables are summed, a file-extension bonus is added, and the winner and a confidence are
 * derived from the two totals. Program type is decided separately by a fixed order of regex
 * checks. The marker maps are static and filled once in the static initializer, while each call
 * fills its own Detection.
 */
package com.zalronix.bsl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Detects which dialect a piece of MQL source uses (classic MQL4 vs extended
 * MQL4/MQL5) from marker scoring, plus whether the code is actually a C# algo
 * and what kind of program it is (Expert / Indicator / Script / Library).
 *
 * <p>Pure static analysis by regular expressions. Safe to run on any source.</p>
 *
 * <p>Marker patterns are kept from matching inside comments/strings:
 * the input is preprocessed to drop comments and blank out string literals before
 * scanning (see {@link #stripCommentsAndStrings}).</p>
 */
public final class BSLSourceDetector {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private BSLSourceDetector() {}

    public enum Dialect {
        CLASSIC("Classic dialect"),
        EXTENDED("Extended dialect"),
        ALGO_CSHARP("C# algo source"),
        NATIVE_BSL("BSL"),
        UNKNOWN("Unknown");

        private final String label;
        Dialect(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    public enum ProgramType {
        EXPERT("Expert"),
        INDICATOR("Indicator"),
        SCRIPT("Script"),
        LIBRARY("Library"),
        UNKNOWN("Unknown");

        private final String label;
        ProgramType(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    /**
     * Mutable result of one detect call; an empty or null input returns it with every field at its
     * default.
     */
    public static class Detection {
        public Dialect dialect = Dialect.UNKNOWN;
        public ProgramType programType = ProgramType.UNKNOWN;
        /** Confidence in the dialect classification, 0..100. */
        public int confidence = 0;
        public int classicScore = 0;
        public int extendedScore = 0;
        /** Short list of the markers that fired. */
        public final java.util.List<String> evidence = new java.util.ArrayList<>();

        /**
         * Both conditions are needed: the .cs fallback at 60 fails the first, and an UNKNOWN
         * result always has confidence 0.
         */
        public boolean isCertain() { return confidence >= CONFIDENCE_THRESHOLD && dialect != Dialect.UNKNOWN; }

        /**
         * Uses the enum names rather than their labels, and prints the evidence in List.toString
         * form.
         */
        public String toLogLine() {
            return "Detected: " + dialect.name() + " (" + programType.name() + ") "
                    + "confidence=" + confidence + "% [classic=" + classicScore
                    + ", extended=" + extendedScore + "]"
                    + (evidence.isEmpty() ? "" : " markers=" + evidence);
        }
    }

    /** Minimum confidence at which a detection counts as certain. */
    public static final int CONFIDENCE_THRESHOLD = 75;

    // ------------------------------------------------------------------
    // Marker tables
    // ------------------------------------------------------------------

    private static final Map<String, Integer> CLASSIC_MARKERS = new LinkedHashMap<>();
    /**
     * Keys are regex sources and values are their weights. A marker adds its weight once no matter
     * how often it matches. Insertion order fixes the order in which evidence tokens are recorded
     * before the cap of 12 is reached.
     */
    private static final Map<String, Integer> EXTENDED_MARKERS = new LinkedHashMap<>();
    private static final Map<String, Integer> CSHARP_MARKERS = new LinkedHashMap<>();

    static {
        // ---- classic MQL4 idioms ----
        CLASSIC_MARKERS.put("\\bextern\\s+(?:int|double|string|bool|color|datetime)\\b", 10);
        CLASSIC_MARKERS.put("\\bint\\s+init\\s*\\(\\s*\\)", 10);
        CLASSIC_MARKERS.put("\\bint\\s+start\\s*\\(\\s*\\)", 12);
        CLASSIC_MARKERS.put("\\bint\\s+deinit\\s*\\(\\s*\\)", 10);
        CLASSIC_MARKERS.put("\\bIndicatorCounted\\s*\\(", 12);
        CLASSIC_MARKERS.put("\\bIndicatorBuffers\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bSetIndexStyle\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bSetIndexLabel\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bSetIndexDrawBegin\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bOrderSelect\\s*\\(", 10);
        CLASSIC_MARKERS.put("\\bOrdersTotal\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bOrderLots\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bOrderMagicNumber\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bOrderTicket\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bOrderClose\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bOrderModify\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bOrderOpenPrice\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bRefreshRates\\s*\\(", 8);
        CLASSIC_MARKERS.put("\\bMarketInfo\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bWindowFind\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bDoubleToStr\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bStrToDouble\\s*\\(", 6);
        CLASSIC_MARKERS.put("\\bTimeToStr\\s*\\(", 6);
        // Digits 1 to 9 all match, so any numbered indicator_color property scores 6.
        CLASSIC_MARKERS.put("#property\\s+indicator_color\\d", 6);
        // i-functions called with a shift argument ending the call
        CLASSIC_MARKERS.put("\\bi(?:MA|RSI|MACD|Bands|Stochastic|CCI|ATR)\\s*\\([^;]{0,200},\\s*\\d+\\s*\\)\\s*[;<>=+\\-*/)]", 5);

        // ---- extended MQL4 / MQL5 idioms ----
        EXTENDED_MARKERS.put("\\bOnCalculate\\s*\\(\\s*const\\s+int\\s+rates_total", 14);
        EXTENDED_MARKERS.put("\\bprev_calculated\\b", 8);
        EXTENDED_MARKERS.put("\\bCopyBuffer\\s*\\(", 14);
        EXTENDED_MARKERS.put("\\bCopyRates\\s*\\(", 10);
        // The alternation scores 8 once, whether one or all four Copy functions appear.
        EXTENDED_MARKERS.put("\\bCopyTime\\s*\\(|\\bCopyClose\\s*\\(|\\bCopyHigh\\s*\\(|\\bCopyLow\\s*\\(", 8);
        EXTENDED_MARKERS.put("\\bMqlTradeRequest\\b", 14);
        EXTENDED_MARKERS.put("\\bMqlTradeResult\\b", 14);
        EXTENDED_MARKERS.put("\\bMqlRates\\b", 10);
        EXTENDED_MARKERS.put("\\bMqlTick\\b", 10);
        EXTENDED_MARKERS.put("\\bPositionsTotal\\s*\\(", 12);
        EXTENDED_MARKERS.put("\\bPositionSelect\\s*\\(|\\bPositionGetDouble\\s*\\(|\\bPositionGetInteger\\s*\\(", 12);
        EXTENDED_MARKERS.put("\\bHistorySelect\\s*\\(", 10);
        EXTENDED_MARKERS.put("\\bHistoryDeal(?:Select|GetDouble|GetInteger)\\s*\\(", 10);
        EXTENDED_MARKERS.put("\\bSymbolInfo(?:Double|Integer|String|Tick)\\s*\\(", 8);
        EXTENDED_MARKERS.put("\\bAccountInfo(?:Double|Integer|String)\\s*\\(", 8);
        EXTENDED_MARKERS.put("\\bPlotIndexSet(?:Double|Integer|String)\\s*\\(", 10);
        EXTENDED_MARKERS.put("\\bIndicatorSet(?:Double|Integer|String)\\s*\\(", 8);
        EXTENDED_MARKERS.put("#property\\s+indicator_plots", 8);
        // Matches any upper-case identifier starting with ENUM_, so one such name anywhere is
        // enough.
        EXTENDED_MARKERS.put("\\bENUM_[A-Z_]+\\b", 6);
        EXTENDED_MARKERS.put("\\binput\\s+group\\b", 8);
        EXTENDED_MARKERS.put("\\bArraySetAsSeries\\s*\\(", 5);
        EXTENDED_MARKERS.put("\\bIndicatorRelease\\s*\\(", 8);
        EXTENDED_MARKERS.put("\\bOnTradeTransaction\\s*\\(", 10);
        EXTENDED_MARKERS.put("\\bTRADE_ACTION_[A-Z_]+\\b", 12);
        EXTENDED_MARKERS.put("\\bORDER_TYPE_(?:BUY|SELL)\\b", 10);
        EXTENDED_MARKERS.put("\\bPOSITION_TYPE_(?:BUY|SELL)\\b", 10);
        EXTENDED_MARKERS.put("\\bCTrade\\b|\\bCPositionInfo\\b|\\bCSymbolInfo\\b|\\bCAccountInfo\\b", 10);

        // ---- C# algo source (a different beast entirely) ----
        CSHARP_MARKERS.put("\\busing\\s+System\\b", 15);
        CSHARP_MARKERS.put("\\bnamespace\\s+[A-Za-z_][A-Za-z0-9_.]*\\s*\\{", 10);
        CSHARP_MARKERS.put("\\[\\s*Parameter\\s*\\(", 15);
        CSHARP_MARKERS.put("\\[\\s*Output\\s*\\(", 12);
        CSHARP_MARKERS.put("\\bpublic\\s+override\\s+void\\s+(?:OnStart|OnTick|OnBar|Calculate)\\b", 15);
        // The largest single C# weight is 18, so the threshold of 25 always needs at least two
        // markers; using System with a Robot subclass gives 33.
        CSHARP_MARKERS.put("\\bpublic\\s+class\\s+\\w+\\s*:\\s*(?:Robot|Indicator)\\b", 18);
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    public static Detection detect(String source) {
        // With no file name, no extension bonus or extension shortcut can apply.
        return detect(null, source);
    }

    /**
     * Detects dialect + program type of the given source.
     *
     * @param fileName optional file name; used as a weak prior
     * @param source   the MQL/BSL source text
     */
    public static Detection detect(String fileName, String source) {
        Detection d = new Detection();
        // Blank or null input yields UNKNOWN dialect and program type with confidence 0.
        if (source == null || source.trim().isEmpty()) return d;

        // Every later match, including the program type checks, runs on this cleaned copy.
        String clean = stripCommentsAndStrings(source);

        // ---- C# detection first (authoritative: nothing below matters) ----
        int csharpScore = score(clean, CSHARP_MARKERS, d.evidence, "cs:");
        if (csharpScore >= 25) {
            d.dialect = Dialect.ALGO_CSHARP;
            // A score of 33 gives 88; the sum of all six markers, 85, would give 140, so the cap
            // holds it at 99. The MQL scores stay 0 on this path.
            d.confidence = Math.min(99, 55 + csharpScore);
            d.programType = detectProgramType(clean);
            return d;
        }

        // ---- MQL classification ----
        int classic = score(clean, CLASSIC_MARKERS, d.evidence, "c:");
        int extended = score(clean, EXTENDED_MARKERS, d.evidence, "e:");
        d.classicScore = classic;
        d.extendedScore = extended;

        // file extension prior (weak): .mq4/.mq4x look classic-ish, .mq5 extended
        if (fileName != null) {
            String fn = fileName.toLowerCase();
            if (fn.endsWith(".mq4") || fn.endsWith(".mq4x")) {
                // The bonus of 6 is added after scoring, so a .mq4 file with no markers still has
                // a classic total of 6 and is not treated as UNKNOWN.
                classic += 6; d.classicScore = classic; d.evidence.add("ext:classic");
            } else if (fn.endsWith(".mq5")) {
                extended += 6; d.extendedScore = extended; d.evidence.add("ext:extended");
            } else if (fn.endsWith(".cs")) {
                // A .cs name forces the C# dialect even when its markers stayed below 25, but 60
                // is under the certainty threshold.
                d.dialect = Dialect.ALGO_CSHARP; d.confidence = 60; d.programType = detectProgramType(clean); return d;
            } else if (fn.endsWith(".bsl") || fn.endsWith(".bse") || fn.endsWith(".bsh")) {
                // These extensions skip the score-based decision and always report confidence 100,
                // though both MQL scores are still recorded.
                d.dialect = Dialect.NATIVE_BSL; d.confidence = 100; d.programType = detectProgramType(clean); return d;
            }
        }

        d.programType = detectProgramType(clean);

        if (classic + extended == 0) {
            d.dialect = Dialect.UNKNOWN;
            d.confidence = 0;
            return d;
        }

        // A tie goes to CLASSIC.
        Dialect winner = extended > classic ? Dialect.EXTENDED : Dialect.CLASSIC;
        int max = Math.max(classic, extended);
        int min = Math.min(classic, extended);
        // confidence: share of the winning side, scaled by the amount of evidence
        int share = (int) Math.round(100.0 * max / (classic + extended));
        int margin = Math.min(100, (max * 100) / 40); // 40+ points of evidence = fully certain
        d.confidence = (int) Math.round(share * (margin / 100.0));
        // With classic 40 and extended 54, share is 57 and margin is 100, so the 57 is lowered to
        // 50. When the sides are close, the uncapped value is often already below 50.
        if (min >= 20 && (max - min) < 15) {
            // both dialects clearly present and close in strength -> mixed/ambiguous
            d.confidence = Math.min(d.confidence, 50);
            d.evidence.add("mixed-markers");
        }
        d.dialect = winner;
        return d;
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    private static ProgramType detectProgramType(String clean) {
        // Indicator checks come first, so a source that has both OnCalculate and OrderSend is
        // classed as INDICATOR.
        if (find(clean, "#property\\s+indicator_") || find(clean, "\\bOnCalculate\\s*\\(")
                || find(clean, "\\bSetIndexBuffer\\s*\\(") || find(clean, "\\bIndicatorBuffers\\s*\\(")
                || find(clean, "\\bclass\\s+\\w+\\s*:\\s*Indicator\\b")
                || find(clean, "\\boverride\\s+void\\s+Calculate\\s*\\(")) {
            return ProgramType.INDICATOR;
        }
        // A classic int start() counts as an expert only if none of the indicator markers above
        // matched.
        if (find(clean, "\\bOnTick\\s*\\(") || find(clean, "\\bint\\s+start\\s*\\(")
                || find(clean, "\\bOrderSend\\s*\\(") || find(clean, "\\bPositionsTotal\\s*\\(")
                || find(clean, "\\boverride\\s+void\\s+OnBar\\s*\\(")) {
            return ProgramType.EXPERT;
        }
        // A C# "public override void OnStart(" also matches this, so such sources without an
        // OnTick or OnBar come out as SCRIPT.
        if (find(clean, "\\b(?:void|int)\\s+OnStart\\s*\\(")) return ProgramType.SCRIPT;
        // Library is chosen only when none of the earlier groups matched.
        if (find(clean, "#property\\s+library")) return ProgramType.LIBRARY;
        return ProgramType.UNKNOWN;
    }

    private static int score(String clean, Map<String, Integer> markers,
                             java.util.List<String> evidence, String prefix) {
        int total = 0;
        // A marker whose pattern throws is skipped and adds nothing, while the remaining markers
        // still run.
        for (Map.Entry<String, Integer> e : markers.entrySet()) {
            try {
                if (find(clean, e.getKey())) {
                    total += e.getValue();
                    // Tokens stop being recorded at 12 entries, yet the weights keep adding. Tags
                    // added later by detect are appended regardless of this cap.
                    if (evidence.size() < 12) evidence.add(prefix + shortName(e.getKey()));
                }
            } catch (Exception ex) {
            }
        }
        return total;
    }

    private static boolean find(String hay, String regex) {
        // The pattern is compiled without flags, so matching is case-sensitive, and the first
        // match anywhere returns true.
        return Pattern.compile(regex).matcher(hay).find();
    }

    private static String shortName(String regex) {
        // strip regex escapes for a readable evidence token
        String s = regex.replaceAll("\\\\b|\\\\s\\*|\\\\s\\+|\\(\\?:|[\\\\()\\[\\]{}*+?|^$]", "");
        return s.length() > 18 ? s.substring(0, 18) : s;
    }

    /**
     * Removes line/block comments and replaces string literals with a space so
     * marker matching can not trip over code-looking text inside them.
     */
    private static String stripCommentsAndStrings(String src) {
        // The output is never longer than the input, so this capacity always suffices.
        StringBuilder out = new StringBuilder(src.length());
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            // The newline itself is not skipped; the next pass appends it, which keeps the line
            // structure intact.
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                while (i < n && src.charAt(i) != '\n') i++;
                continue;
            }
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                i += 2;
                while (i + 1 < n && !(src.charAt(i) == '*' && src.charAt(i + 1) == '/')) i++;
                i += 2;
                continue;
            }
            // Only double quotes open a literal; characters inside single quotes pass through
            // unchanged.
            if (c == '"') {
                i++;
                while (i < n) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal.
                    if (src.charAt(i) == '\\') { i += 2; continue; }
                    if (src.charAt(i) == '"') { i++; break; }
                    i++;
                }
                // The whole literal, terminated or not, becomes a single space.
                out.append(' ');
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
