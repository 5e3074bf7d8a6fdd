package com.zalronix.bsl.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The standard library of MetaTrader 4: the grid of built-in functions,
 * grouped by category.
 *
 * The grid is diffed against the set of built-ins a platform reports as available.
 *
 * The result answers a single question DETERMINISTICALLY for any script:
 * "which of the platform's real built-in functions does this script use, which
 *  of them does the platform lack, and which calls are unknown (i.e. a typo or
 *  an #included file that was never merged in)?"
 *
 * Nothing is counted, sampled or scaled — for every call present in the file the
 * analyser reaches one of three conclusions: supported / missing / unknown.
 * Calls defined by the user in the script itself are excluded first, because they
 * are not "built-ins" and cannot be "missing".
 */
public final class BuiltinCatalog {

    /**
     * Only static members, so no instances are needed.
     */
    private BuiltinCatalog() {}

    // =========================================================================
    //  ENTIRE GRID — MetaTrader 4 functions by category
    // =========================================================================

    private static final Map<String, String> categoryByFunction = new LinkedHashMap<>();

    private static void register(String category, String allNames) {
        // trim and the "\\s+" split let the concatenated fragments rely on their trailing spaces.
        // Any run of whitespace separates names.
        for (String name : allNames.trim().split("\\s+")) {
            // putIfAbsent makes the first category registered for a name win, and later duplicates
            // are ignored. The isEmpty check covers an all-blank allNames, where split yields a
            // single empty token.
            if (!name.isEmpty()) categoryByFunction.putIfAbsent(name, category);
        }
    }

    static {

        // ── Account ────────────────────────────────────────────────────────────
        register("Account",
            "AccountBalance AccountCredit AccountCompany AccountCurrency AccountEquity AccountFreeMargin " +
            "AccountFreeMarginCheck AccountFreeMarginMode AccountLeverage AccountMargin AccountName " +
            "AccountNumber AccountProfit AccountServer AccountStopoutLevel AccountStopoutMode " +
            "AccountInfoDouble AccountInfoInteger AccountInfoString");

        // ── Array ──────────────────────────────────────────────────────────────
        register("Array",
            "ArrayBsearch ArrayCompare ArrayCopy ArrayCopyRates ArrayCopySeries ArrayDimension ArrayFill " +
            "ArrayFree ArrayGetAsSeries ArrayInitialize ArrayInsert ArrayIsDynamic ArrayIsSeries " +
            "ArrayMaximum ArrayMinimum ArrayPrint ArrayRange ArrayRemove ArrayResize ArrayReverse " +
            "ArraySetAsSeries ArraySize ArraySort ArraySwap");

        // ── Checkup ────────────────────────────────────────────────────────────
        register("Checkup",
            "GetLastError IsStopped UninitializeReason MQLInfoInteger MQLInfoString MQLSetInteger Period " +
            "Symbol Digits Point IsConnected IsDemo IsDllsAllowed IsExpertEnabled IsLibrariesAllowed " +
            "IsOptimization IsTesting IsTradeAllowed IsTradeContextBusy IsVisualMode TerminalCompany " +
            "TerminalName TerminalPath TerminalInfoInteger TerminalInfoString TerminalInfoDouble");

        // ── Common ─────────────────────────────────────────────────────────────
        register("Common",
            "Alert CheckPointer Comment DebugBreak ExpertRemove GetPointer GetTickCount GetTickCount64 " +
            "GetMicrosecondCount MessageBox PeriodSeconds PlaySound Print PrintFormat ResetLastError " +
            "ResourceCreate ResourceFree ResourceReadImage ResourceSave SetUserError Sleep TerminalClose " +
            "TesterHideIndicators TesterStatistics TesterStop TesterWithdrawal TranslateKey ZeroMemory " +
            "CryptEncode CryptDecode SendFTP SendMail SendNotification WebRequest");

        // ── Conversion ─────────────────────────────────────────────────────────
        register("Conversion",
            "CharToString CharToStr CharArrayToString ColorToARGB ColorToString DoubleToString DoubleToStr " +
            "EnumToString IntegerToString NormalizeDouble ShortToString ShortArrayToString StringFormat " +
            "StringToCharArray StringToColor StringToDouble StringToInteger StringToShortArray " +
            "StringToTime TimeToString TimeToStr StrToDouble StrToInteger StrToTime CharArrayToStruct " +
            "StructToCharArray");

        // ── DateTime ───────────────────────────────────────────────────────────
        register("DateTime",
            "TimeCurrent TimeLocal TimeGMT TimeDaylightSavings TimeGMTOffset TimeToStruct StructToTime " +
            "Day DayOfWeek DayOfYear Hour Minute Month Seconds TimeDay TimeDayOfWeek TimeDayOfYear " +
            "TimeHour TimeMinute TimeMonth TimeSeconds TimeYear Year");

        // ── Math ───────────────────────────────────────────────────────────────
        register("Math",
            "MathAbs MathArccos MathArcsin MathArctan MathArctan2 MathCeil MathCos MathExp MathFloor " +
            "MathLog MathLog10 MathMax MathMin MathMod MathPow MathRand MathRound MathSin MathSqrt " +
            "MathSrand MathTan MathIsValidNumber MathExpm1 MathLog1p MathArccosh MathArcsinh MathArctanh " +
            "MathCosh MathSinh MathTanh MathSwap");

        // ── Object ─────────────────────────────────────────────────────────────
        register("Object",
            "ObjectCreate ObjectName ObjectDelete ObjectsDeleteAll ObjectFind ObjectGetTimeByValue " +
            "ObjectGetValueByTime ObjectMove ObjectsTotal ObjectGetDouble ObjectGetInteger ObjectGetString " +
            "ObjectSetDouble ObjectSetInteger ObjectSetString TextSetFont TextOut TextGetSize " +
            "ObjectDescription ObjectGet ObjectSet ObjectSetText ObjectSetFiboDescription ObjectType");

        // ── CustomIndicator ────────────────────────────────────────────────────
        register("CustomIndicator",
            "SetIndexBuffer IndicatorSetDouble IndicatorSetInteger IndicatorSetString SetIndexArrow " +
            "SetIndexDrawBegin SetIndexEmptyValue SetIndexLabel SetIndexShift SetIndexStyle SetLevelStyle " +
            "SetLevelValue IndicatorBuffers IndicatorCounted IndicatorDigits IndicatorShortName " +
            "PlotIndexSetDouble PlotIndexSetInteger PlotIndexSetString PlotIndexGetInteger " +
            "HideTestIndicators");

        // ── Timeseries ─────────────────────────────────────────────────────────
        register("Timeseries",
            "SeriesInfoInteger Bars BarsCalculated IndicatorCreate IndicatorParameters IndicatorRelease " +
            "CopyBuffer CopyRates CopySeries CopyTime CopyOpen CopyHigh CopyLow CopyClose CopyTickVolume " +
            "CopyRealVolume CopySpread CopyTicks CopyTicksRange iBars iBarShift iClose iHigh iHighest " +
            "iLow iLowest iOpen iTime iVolume RefreshRates");

        // ── Trading ────────────────────────────────────────────────────────────
        register("Trading (Classic)",
            "OrderSend OrderClose OrderCloseBy OrderClosePrice OrderCloseTime OrderComment OrderCommission " +
            "OrderDelete OrderExpiration OrderLots OrderMagicNumber OrderModify OrderOpenPrice " +
            "OrderOpenTime OrderPrint OrderProfit OrderSelect OrdersHistoryTotal OrderStopLoss OrdersTotal " +
            "OrderSwap OrderSymbol OrderTakeProfit OrderTicket OrderType");

        register("Trading (Extended)",
            "OrderCalcMargin OrderCalcProfit OrderCheck OrderSendAsync PositionsTotal PositionGetSymbol " +
            "PositionSelect PositionSelectByTicket PositionGetDouble PositionGetInteger PositionGetString " +
            "PositionGetTicket OrderGetTicket OrderGetDouble OrderGetInteger OrderGetString HistorySelect " +
            "HistorySelectByPosition HistoryOrderSelect HistoryOrdersTotal HistoryOrderGetTicket " +
            "HistoryOrderGetDouble HistoryOrderGetInteger HistoryOrderGetString HistoryDealSelect " +
            "HistoryDealsTotal HistoryDealGetTicket HistoryDealGetDouble HistoryDealGetInteger " +
            "HistoryDealGetString");

        // ── Market info ────────────────────────────────────────────────────────
        register("MarketInfo",
            "SymbolsTotal SymbolName SymbolSelect SymbolIsSynchronized SymbolInfoDouble SymbolInfoInteger " +
            "SymbolInfoString SymbolInfoMarginRate SymbolInfoTick SymbolInfoSessionQuote " +
            "SymbolInfoSessionTrade MarketBookAdd MarketBookRelease MarketBookGet MarketInfo");

        // ── Indicators ─────────────────────────────────────────────────────────
        register("Indicators",
            "iAC iAD iADX iADXWilder iAlligator iAMA iAO iATR iBearsPower iBands iBandsOnArray iBullsPower " +
            "iBWMFI iCCI iCCIOnArray iChaikin iCustom iDEMA iDeMarker iEnvelopes iEnvelopesOnArray " +
            "iForce iFractals iFrAMA iGator iIchimoku iMA iMAOnArray iMACD iMFI iMomentum iMomentumOnArray " +
            "iOBV iOsMA iRSI iRSIOnArray iRVI iSAR iStdDev iStdDevOnArray iStochastic iTEMA iTriX iVIDyA " +
            "iVolumes iWPR");

        // ── Strings ────────────────────────────────────────────────────────────
        register("String",
            "StringAdd StringBufferLen StringCompare StringConcatenate StringFill StringFind " +
            "StringGetCharacter StringGetChar StringInit StringLen StringReplace StringReserve " +
            "StringSetCharacter StringSetChar StringSplit StringSubstr StringToLower StringToUpper " +
            "StringTrimLeft StringTrimRight");

        // ── Files ──────────────────────────────────────────────────────────────
        register("File",
            "FileOpen FileClose FileCopy FileDelete FileFindFirst FileFindNext FileFindClose FileFlush " +
            "FileGetInteger FileIsEnding FileIsLineEnding FileIsExist FileMove FileReadArray FileReadBool " +
            "FileReadDatetime FileReadDouble FileReadFloat FileReadInteger FileReadLong FileReadNumber " +
            "FileReadString FileReadStruct FileSeek FileSize FileTell FileWrite FileWriteArray " +
            "FileWriteDouble FileWriteFloat FileWriteInteger FileWriteLong FileWriteString " +
            "FileWriteStruct FileLoad FileSave FolderCreate FolderDelete FolderClean");

        // ── Global variables ───────────────────────────────────────────────────
        register("GlobalVariables",
            "GlobalVariableCheck GlobalVariableTime GlobalVariableDel GlobalVariableGet GlobalVariableName " +
            "GlobalVariableSet GlobalVariablesFlush GlobalVariableTemp GlobalVariableSetOnCondition " +
            "GlobalVariablesDeleteAll GlobalVariablesTotal");

        // ── Events ─────────────────────────────────────────────────────────────
        register("Events",
            "EventSetMillisecondTimer EventSetTimer EventKillTimer EventChartCustom");

        // ── Charts ─────────────────────────────────────────────────────────────
        register("Chart",
            "ChartApplyTemplate ChartSaveTemplate ChartWindowFind ChartTimePriceToXY ChartXYToTimePrice " +
            "ChartOpen ChartFirst ChartNext ChartClose ChartSymbol ChartPeriod ChartRedraw ChartSetDouble " +
            "ChartSetInteger ChartSetString ChartGetDouble ChartGetInteger ChartGetString ChartNavigate " +
            "ChartID ChartIndicatorAdd ChartIndicatorDelete ChartIndicatorGet ChartIndicatorName " +
            "ChartIndicatorsTotal ChartWindowOnDropped ChartPriceOnDropped ChartTimeOnDropped " +
            "ChartXOnDropped ChartYOnDropped ChartSetSymbolPeriod ChartScreenShot");

        // ── Windows ────────────────────────────────────────────────────────────
        register("Window",
            "WindowBarsPerChart WindowExpertName WindowFind WindowFirstVisibleBar WindowHandle " +
            "WindowIsVisible WindowOnDropped WindowPriceMax WindowPriceMin WindowPriceOnDropped " +
            "WindowRedraw WindowScreenShot WindowTimeOnDropped WindowXOnDropped WindowYOnDropped " +
            "WindowsTotal");

        // NOTE about event handlers: OnInit, OnTick, OnCalculate etc. are not part of this grid;
        // they are excluded from the analysis as reserved names.
    }

    // =========================================================================
    //  Reserved WORDS of the language (not functions, never called as functions).
    // =========================================================================
    private static final Set<String> reservedWords = new LinkedHashSet<>(Arrays.asList(
        "OnInit","OnDeinit","OnTick","OnStart","OnCalculate","OnTimer","OnTrade","OnTradeTransaction",
        "OnChartEvent","OnTester","OnTesterInit","OnTesterPass","OnTesterDeinit","OnBookEvent",
        "init","start","deinit",
        "if","else","for","while","do","switch","case","return","sizeof","new","delete","break",
        "continue","catch","throw","int","double","string","bool","datetime","color","void",
        "long","ulong","short","ushort","char","uchar","uint","float","struct","class","enum"
    ));

    // =========================================================================
    //  The report
    // =========================================================================

    public static class CompatibilityReport {
        /** every call-shaped name in the script, except reserved words */
        public final Set<String> usedCalls = new LinkedHashSet<>();
        /** used AND available on the platform */
        public final Set<String> supportedCalls = new LinkedHashSet<>();
        /** used but NOT available on the platform → the script will not run */
        public final Set<String> missingCalls = new LinkedHashSet<>();
        /** functions defined by the user in the script itself */
        public final Set<String> userFunctions = new LinkedHashSet<>();
        /** call-shaped but in neither grid nor user functions: a TYPO or an #included file not merged in */
        public final Set<String> unresolvedCalls = new LinkedHashSet<>();

        /** there are no MISSING built-ins and no unresolved calls */
        public boolean isFullySupported() { return missingCalls.isEmpty() && unresolvedCalls.isEmpty(); }

        /** share of supported built-in calls, in percent (100 when none are used) */
        public int coveragePercent() {
            // Unresolved calls and user functions are left out of the percentage. For example, 3
            // supported and 1 missing give 75. 2 supported and 1 missing give 66.67, which rounds
            // to 67.
            int total = supportedCalls.size() + missingCalls.size();
            // Avoids dividing by zero. A script using no built-ins reports 100 even if it has
            // unresolved calls.
            if (total == 0) return 100;
            return (int) Math.round(100.0 * supportedCalls.size() / total);
        }

        public String toReport() {
            StringBuilder b = new StringBuilder();
            b.append("═══════════════════════════════════════════════\n");
            b.append(" SCRIPT COMPATIBILITY REPORT\n");
            b.append("═══════════════════════════════════════════════\n");
            // This total is supported + missing only, the same denominator coveragePercent uses.
            b.append(" Built-in calls used : ").append(supportedCalls.size() + missingCalls.size()).append("\n");
            b.append(" Supported           : ").append(supportedCalls.size()).append("\n");
            b.append(" MISSING             : ").append(missingCalls.size()).append("\n");
            b.append(" Unresolved          : ").append(unresolvedCalls.size()).append("\n");
            b.append(" User functions      : ").append(userFunctions.size()).append("\n");
            b.append(" Coverage            : ").append(coveragePercent()).append("%\n");

            if (!missingCalls.isEmpty()) {
                b.append("\n--- NOT IMPLEMENTED ON THIS PLATFORM ---\n");
                for (String m : missingCalls) {
                    // analyze and assessPlatform only put grid names into missingCalls. So the "?"
                    // fallback appears only for names added to the set by other code.
                    b.append("  ").append(m).append("()   [")
                     .append(categoryByFunction.getOrDefault(m, "?")).append("]\n");
                }
            }
            if (!unresolvedCalls.isEmpty()) {
                b.append("\n--- UNRESOLVED (typo, or #include not merged) ---\n");
                for (String u : unresolvedCalls) b.append("  ").append(u).append("()\n");
            }
            // Unresolved calls alone are enough to print the failure line, even at 100% coverage.
            if (isFullySupported()) {
                b.append("\n✅ This file uses nothing the platform cannot execute.\n");
            } else {
                b.append("\n❌ This file will NOT run correctly until the list above is closed.\n");
            }
            return b.toString();
        }
    }

    // =========================================================================
    //  Analysis
    // =========================================================================

    /** function-name candidate: identifier directly followed by '(' */
    private static final Pattern callPattern =
            Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

    /**
     * Analyse the script against the set of functions available on the platform.
     *
     * @param platformBuiltins the functions available on the platform;
     *                         may be empty/null — then everything recognised by the grid is MISSING
     */
    public static CompatibilityReport analyze(String source, Set<String> platformBuiltins) {
        CompatibilityReport rep = new CompatibilityReport();
        // A null or empty source returns an empty report. It counts as fully supported with 100%
        // coverage.
        if (source == null || source.isEmpty()) return rep;

        // Comments and literals are removed before both regex passes. Otherwise a name followed by
        // '(' inside a comment or string would count as a call or a definition.
        String code = stripComments(source);

        // 1) the user's own functions: signature "type Name(" or "void Name(" …
        //    We accept a plausible return type before the name.
        Matcher defm = Pattern.compile(
            "(?m)^\\s*(?:static\\s+|virtual\\s+|const\\s+)*" +
            "(?:void|int|double|bool|string|datetime|color|long|ulong|short|ushort|char|uchar|uint|float)" +
            "\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\("
        ).matcher(code);
        while (defm.find()) rep.userFunctions.add(defm.group(1));

        // 2) all calls "name(", excluding reserved WORDS (if/for/switch …)
        Matcher call = callPattern.matcher(code);
        // Definitions are only found on lines that start with one of the listed primitive return
        // types. A function returning a struct, class, enum or pointer is not collected, so its
        // calls end up in unresolvedCalls. A definition line also matches callPattern, so the
        // user's own names do enter usedCalls; step 3 then filters them out.
        while (call.find()) {
            String name = call.group(1);
            // Without this filter, control keywords written as "if (" or "while (", casts like
            // "int(", and event handlers would all become calls. A keyword not in the set is
            // classified as an ordinary name.
            if (reservedWords.contains(name)) continue;
            rep.usedCalls.add(name);
        }

        // 3) classify. Order matters: a user's own function with the same name as a
        //    built-in is a user's function.
        for (String name : rep.usedCalls) {
            // User functions stay in usedCalls but go into none of the three verdict sets. So
            // usedCalls can be larger than supported + missing + unresolved.
            if (rep.userFunctions.contains(name)) continue;          // own function — not a built-in
            // The platform set is checked before the grid. A name the platform reports but the
            // grid lacks counts as supported, not unresolved. A null or empty platform set makes
            // every grid name used by the script missing.
            boolean onPlatform = platformBuiltins != null && platformBuiltins.contains(name);
            if (onPlatform) {
                rep.supportedCalls.add(name);
            } else if (categoryByFunction.containsKey(name)) {
                rep.missingCalls.add(name);                          // a REAL built-in, but the platform doesn't have it
            } else {
                // This set also receives anything else shaped like a call: macros, method calls
                // after '.', and constructors. Each of these makes isFullySupported false.
                rep.unresolvedCalls.add(name);                       // neither a built-in nor the user's own → typo / no #include
            }
        }
        return rep;
    }

    /** Removes comments and string literals so as not to pick up function-looking text inside them. */
    private static String stripComments(String src) {
        StringBuilder out = new StringBuilder(src.length());
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            // line-comment
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                while (i < n && src.charAt(i) != '\n') i++;
                // The newline itself is not consumed. Line structure is kept, so the "(?m)^"
                // anchor in the definition pattern still sees the next line's start.
                continue;
            }
            // block-comment
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                i += 2;
                while (i + 1 < n && !(src.charAt(i) == '*' && src.charAt(i + 1) == '/')) i++;
                i += 2;
                continue;
            }
            // string / char literal — replace with a space (keeping length is unimportant)
            if (c == '"' || c == '\'') {
                char q = c; i++;
                while (i < n) {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal. A trailing backslash moves i past n, and the loop ends.
                    if (src.charAt(i) == '\\') { i += 2; continue; }
                    if (src.charAt(i) == q) { i++; break; }
                    i++;
                }
                // The whole literal becomes one space, so Print("Foo(") leaves only "Print( )". An
                // unterminated literal swallows the rest of the source. Since the quote test runs
                // when the quote is reached, a "//" inside a string is never taken as a comment.
                out.append(' ');
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** All built-ins known to the catalogue. */
    public static Set<String> allBuiltinNames() {
        // A new copy in registration order each call, so callers cannot change the grid through
        // it.
        return new LinkedHashSet<>(categoryByFunction.keySet());
    }

    /** Is this a built-in (as opposed to the user's own function or an arbitrary call)? */
    public static boolean isBuiltin(String name) {
        // The null guard keeps this a plain false instead of relying on the map's null-key
        // handling.
        return name != null && categoryByFunction.containsKey(name);
    }

    /** Category of a built-in, or null if unknown. */
    public static String categoryOf(String name) {
        return categoryByFunction.get(name);
    }

    /** Size of the entire standard-library grid. */
    public static int builtinCount() {
        // Counts distinct names, after putIfAbsent has dropped repeats across categories.
        return categoryByFunction.size();
    }

    /** The whole grid as a list. */
    public static List<String> allBuiltinList() {
        // Also a fresh copy in registration order. Changing the list does not touch the grid.
        return new ArrayList<>(categoryByFunction.keySet());
    }

    /**
     * Diff of the whole grid against the functions available on the platform.
     * The verdict does not depend on any particular file: it measures the whole gap
     * between all built-in functions of the grid and all functions available on the platform.
     *
     * @param platformBuiltins the full set of functions available on the platform (may be empty).
     */
    public static CompatibilityReport assessPlatform(Set<String> platformBuiltins) {
        // The verdict covers the grid, not a script. unresolvedCalls and userFunctions always stay
        // empty, and platform names outside the grid are ignored. isFullySupported is true only
        // when the platform has every grid name.
        CompatibilityReport rep = new CompatibilityReport();
        for (String name : categoryByFunction.keySet()) {
            rep.usedCalls.add(name);
            // A null set is treated like an empty one, so every grid name becomes missing and
            // coverage is 0 (or 100 if the grid were empty).
            if (platformBuiltins != null && platformBuiltins.contains(name)) {
                rep.supportedCalls.add(name);
            } else {
                rep.missingCalls.add(name);
            }
        }
        return rep;
    }
}
