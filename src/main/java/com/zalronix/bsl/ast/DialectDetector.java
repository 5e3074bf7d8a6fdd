/*
 * Classifies a source text into a dialect and program type by weighted regex scoring. detect
 * strips comments and string literals, then checks the C# table first and returns early on a
 * strong match. Otherwise it sums the classic and extended tables into separate scores, lets the
 * file extension add points or decide outright, and turns the two scores into a confidence
 * percentage. detectProgramType runs its own fixed sequence of checks, independent of the dialect.
 * The marker tables are filled once in the static initializer and only read afterwards.
 */
package com.zalronix.bsl.ast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class DialectDetector {

    private DialectDetector() {}

    /**
     * isCertain requires at least this confidence and a known dialect.
     */
    public static final int MIN_CONFIDENCE = 75;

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
     * Filled in by detect. scoreMarkers stops adding labels once markers holds 12 entries, but the
     * extension and mixed-marker labels are added regardless, so the list can grow past 12.
     */
    public static class DetectionResult {
        public Dialect dialect = Dialect.UNKNOWN;
        public ProgramType programType = ProgramType.UNKNOWN;
        public int confidence = 0;
        public int classicScore = 0;
        public int extendedScore = 0;
        public final List<String> markers = new ArrayList<>();

        public boolean isCertain() { return confidence >= MIN_CONFIDENCE && dialect != Dialect.UNKNOWN; }

        public String describe() {
            return "Detected: " + dialect.name() + " (" + programType.name() + ") confidence=" + confidence
                    + "% [classic=" + classicScore + ", extended=" + extendedScore + "]"
                    + (markers.isEmpty() ? "" : " markers=" + markers);
        }
    }

    /**
     * Each key is a regex and each value the weight added once when the regex matches anywhere.
     * Insertion order fixes the order of labels, which decides which ones fit under the label cap.
     */
    private static final Map<String, Integer> CLASSIC_MARKERS = new LinkedHashMap<String, Integer>();
    private static final Map<String, Integer> EXTENDED_MARKERS = new LinkedHashMap<String, Integer>();
    private static final Map<String, Integer> ALGO_CSHARP_MARKERS = new LinkedHashMap<String, Integer>();

    static {
        // ---- CLASSIC (MQL4) markers ----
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
        CLASSIC_MARKERS.put("#property\\s+indicator_color\\d", 6);
        // Indicator call shape: iFunc(..., N) followed by a delimiter
        CLASSIC_MARKERS.put("\\bi(?:MA|RSI|MACD|Bands|Stochastic|CCI|ATR)\\s*\\([^;]{0,200},\\s*\\d+\\s*\\)\\s*[;<>=+\\-*/)]", 5);

        // ---- EXTENDED (MQL5) markers ----
        EXTENDED_MARKERS.put("\\bOnCalculate\\s*\\(\\s*const\\s+int\\s+rates_total", 14);
        EXTENDED_MARKERS.put("\\bprev_calculated\\b", 8);
        EXTENDED_MARKERS.put("\\bCopyBuffer\\s*\\(", 14);
        EXTENDED_MARKERS.put("\\bCopyRates\\s*\\(", 10);
        // One key with alternatives scores 8 only once, even when several of these calls appear.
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
        EXTENDED_MARKERS.put("\\bENUM_[A-Z_]+\\b", 6);
        EXTENDED_MARKERS.put("\\binput\\s+group\\b", 8);
        EXTENDED_MARKERS.put("\\bArraySetAsSeries\\s*\\(", 5);
        EXTENDED_MARKERS.put("\\bIndicatorRelease\\s*\\(", 8);
        EXTENDED_MARKERS.put("\\bOnTradeTransaction\\s*\\(", 10);
        EXTENDED_MARKERS.put("\\bTRADE_ACTION_[A-Z_]+\\b", 12);
        EXTENDED_MARKERS.put("\\bORDER_TYPE_(?:BUY|SELL)\\b", 10);
        EXTENDED_MARKERS.put("\\bPOSITION_TYPE_(?:BUY|SELL)\\b", 10);
        EXTENDED_MARKERS.put("\\bCTrade\\b|\\bCPositionInfo\\b|\\bCSymbolInfo\\b|\\bCAccountInfo\\b", 10);

        // ---- ALGO/C# markers, checked before classic/extended ----
        ALGO_CSHARP_MARKERS.put("\\busing\\s+System\\b", 15);
        ALGO_CSHARP_MARKERS.put("\\bnamespace\\s+[A-Za-z_][A-Za-z0-9_.]*\\s*\\{", 10);
        ALGO_CSHARP_MARKERS.put("\\[\\s*Parameter\\s*\\(", 15);
        ALGO_CSHARP_MARKERS.put("\\[\\s*Output\\s*\\(", 12);
        ALGO_CSHARP_MARKERS.put("\\bpublic\\s+override\\s+void\\s+(?:OnStart|OnTick|OnBar|Calculate)\\b", 15);
        ALGO_CSHARP_MARKERS.put("\\bpublic\\s+class\\s+\\w+\\s*:\\s*(?:Robot|Indicator)\\b", 18);
    }

    public static DetectionResult detect(String fileName, String source) {
        DetectionResult res = new DetectionResult();
        // Null or blank input returns the default result: UNKNOWN dialect and type, confidence 0.
        if (source == null || source.trim().isEmpty()) {
            return res;
        }
        // Stripping comments first keeps markers that appear only in comments or strings from
        // scoring.
        String code = stripComments(source);

        // C# algo sources have their own strong signature and are tested first.
        int algoHits = scoreMarkers(code, ALGO_CSHARP_MARKERS, res.markers, "cs:");
        // For example, System import (15) plus namespace (10) reaches 25, giving min(99, 80) = 80.
        // All six C# weights sum to 85, and 55 + 85 is capped at 99.
        if (algoHits >= 25) {
            res.dialect = Dialect.ALGO_CSHARP;
            res.confidence = Math.min(99, 55 + algoHits);
            res.programType = detectProgramType(code);
            return res;
        }

        // Weaker C# hits are discarded from scoring but keep their "cs:" labels; the classic and
        // extended labels follow them.
        res.classicScore = scoreMarkers(code, CLASSIC_MARKERS, res.markers, "c:");
        res.extendedScore = scoreMarkers(code, EXTENDED_MARKERS, res.markers, "e:");

        // File extension as additional signal; .cs and BSL extensions decide on their own.
        if (fileName != null) {
            String n = fileName.toLowerCase();
            // The name is lowercased first, so extension checks ignore case; a match adds 6 to
            // that dialect's score.
            if (n.endsWith(".mq4") || n.endsWith(".mq4x")) {
                res.classicScore += 6;
                res.markers.add("ext:classic");
            } else if (n.endsWith(".mq5")) {
                res.extendedScore += 6;
                res.markers.add("ext:extended");
            } else if (n.endsWith(".cs")) {
                // A .cs file is classified as the C# dialect.
                res.dialect = Dialect.ALGO_CSHARP;
                // Reached only when C# hits were under 25, so a fixed 60 is used; the classic and
                // extended scores already computed stay in the result.
                res.confidence = 60;
                res.programType = detectProgramType(code);
                return res;
            } else if (n.endsWith(".bsl") || n.endsWith(".bse") || n.endsWith(".bsh")) {
                // A BSL source is native; it is reported with full confidence.
                res.dialect = Dialect.NATIVE_BSL;
                // These extensions return 100 regardless of the scores computed above.
                res.confidence = 100;
                res.programType = detectProgramType(code);
                return res;
            }
        }

        res.programType = detectProgramType(code);

        int total = res.classicScore + res.extendedScore;
        // With no markers and no extension bonus, the result is UNKNOWN with 0 confidence, though
        // programType is still set.
        if (total == 0) {
            res.dialect = Dialect.UNKNOWN;
            res.confidence = 0;
            return res;
        }
        // A tie goes to CLASSIC.
        res.dialect = (res.extendedScore > res.classicScore) ? Dialect.EXTENDED : Dialect.CLASSIC;
        int max = Math.max(res.classicScore, res.extendedScore);
        int min = Math.min(res.classicScore, res.extendedScore);
        // Base: proportion of signal that favors the winner; damped by the absolute
        // strength of the winner (undamped from 40 points on).
        int share = (int) Math.round(100.0 * max / total);
        // For example, classic 30 and extended 10 give a total of 40 and a share of 75. The
        // damping factor is 30*100/40 = 75, so confidence is round(75 * 0.75) = 56. For 60 and 0,
        // the share is 100, the factor caps at 100, and confidence is 100.
        res.confidence = (int) Math.round(share * (Math.min(100, max * 100 / 40) / 100.0));
        // Penalize mixed signals: strong markers from both dialects.
        if (min >= 20 && (max - min) < 15) {
            res.confidence = Math.min(res.confidence, 50);
            res.markers.add("mixed-markers");
        }
        return res;
    }

    public static DetectionResult detectFromSource(String source) {
        return detect(null, source);
    }

    private static ProgramType detectProgramType(String code) {
        // Checks run in order, so a source with both OnCalculate and OnTick is an INDICATOR;
        // library is tested last.
        if (matchesPattern(code, "#property\\s+indicator_")
                || matchesPattern(code, "\\bOnCalculate\\s*\\(")
                || matchesPattern(code, "\\bSetIndexBuffer\\s*\\(")
                || matchesPattern(code, "\\bIndicatorBuffers\\s*\\(")
                || matchesPattern(code, "\\bclass\\s+\\w+\\s*:\\s*Indicator\\b")
                || matchesPattern(code, "\\boverride\\s+void\\s+Calculate\\s*\\(")) {
            return ProgramType.INDICATOR;
        }
        if (matchesPattern(code, "\\bOnTick\\s*\\(")
                || matchesPattern(code, "\\bint\\s+start\\s*\\(")
                || matchesPattern(code, "\\bOrderSend\\s*\\(")
                || matchesPattern(code, "\\bPositionsTotal\\s*\\(")
                || matchesPattern(code, "\\boverride\\s+void\\s+OnBar\\s*\\(")) {
            return ProgramType.EXPERT;
        }
        if (matchesPattern(code, "\\b(?:void|int)\\s+OnStart\\s*\\(")) {
            return ProgramType.SCRIPT;
        }
        if (matchesPattern(code, "#property\\s+library")) {
            return ProgramType.LIBRARY;
        }
        return ProgramType.UNKNOWN;
    }

    /**
     * A regex that throws is skipped with no score rather than aborting detection. Weights still
     * count after the label list reaches 12.
     */
    private static int scoreMarkers(String code, Map<String, Integer> markers, List<String> sink, String tag) {
        int score = 0;
        for (Map.Entry<String, Integer> e : markers.entrySet()) {
            try {
                if (matchesPattern(code, e.getKey())) {
                    score += e.getValue();
                    if (sink.size() < 12) {
                        sink.add(tag + markerLabel(e.getKey()));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return score;
    }

    private static boolean matchesPattern(String code, String re) {
        // find means one match anywhere in the code is enough.
        return Pattern.compile(re).matcher(code).find();
    }

    private static String markerLabel(String re) {
        // Removes word boundaries, whitespace tokens, non-capturing group openers and regex
        // punctuation, then truncates to 18 characters, so the OrderSelect marker becomes
        // "OrderSelect".
        String s = re.replaceAll("\\\\b|\\\\s\\*|\\\\s\\+|\\(\\?:|[\\\\()\\[\\]{}*+?|^$]", "");
        if (s.length() > 18) s = s.substring(0, 18);
        return s;
    }

    private static String stripComments(String src) {
        StringBuilder out = new StringBuilder(src.length());
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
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
            if (c == '"') {
                i++;
                while (i < n) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal.
                    if (src.charAt(i) == '\\') { i += 2; continue; }
                    if (src.charAt(i) == '"') { i++; break; }
                    i++;
                }
                // The whole literal collapses to one space, which keeps the tokens on either side
                // apart.
                out.append(' ');
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
