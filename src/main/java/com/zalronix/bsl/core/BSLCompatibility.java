/*
 * Checks MQL4/MQL5 script source against a fixed catalogue of built-in function names, each tagged
 * with a category, and sorts every called name into supported, missing, user-defined or
 * unresolved. The static block fills the catalogue once through cat. analyze strips comments and
 * string literals, collects function definitions and call sites with regular expressions, then
 * classifies each called name against the caller's set of implemented names and the catalogue.
 * platformCoverage runs the same classification over the whole catalogue instead of one script.
 * Both return a Report whose sets keep first-seen order and whose toText renders a summary.
 */
package com.zalronix.bsl.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MQL4/5 BUILT-IN FUNCTION COMPATIBILITY SCANNER.
 *
 * <b>The problem it solves:</b> A script can use perfectly valid MQL syntax and
 * still fail on this platform, because it calls a built-in function the engine
 * has never heard of.
 *
 * <b>What this gives you</b>
 * <ul>
 *   <li>{@code CATALOGUE} - the MQL4/MQL5 built-in function set,
 *       grouped by category.</li>
 *   <li>{@link #analyze(String, Set)} - scans a source file and reports exactly
 *       which built-ins it calls, which are SUPPORTED, and which are MISSING.</li>
 *   <li>{@link #platformCoverage(Set)} - measures how much of the whole MQL API
 *       this platform implements.</li>
 * </ul>
 *
 * The scanner is purely static and depends on no interpreter internals.
 */
public final class BSLCompatibility {

    /**
     * Only static members are offered; the private constructor stops instances.
     */
    private BSLCompatibility() {}

    /** function name -> category */
    private static final Map<String, String> CATALOGUE;
    static {
        // A LinkedHashMap keeps names in the order the cat calls add them, so
        // platformFunctionNames, allCatalogued and platformCoverage list functions category by
        // category in this order.
        Map<String, String> c = new LinkedHashMap<>();
        // Each string holds whitespace-separated names; the embedded line breaks are only for
        // layout, since cat splits on any run of whitespace.
        cat(c, "Account",        "AccountBalance AccountCredit AccountCompany AccountCurrency AccountEquity AccountFreeMargin\n"
            + "AccountFreeMarginCheck AccountFreeMarginMode AccountLeverage AccountMargin AccountName\n"
            + "AccountNumber AccountProfit AccountServer AccountStopoutLevel AccountStopoutMode\n"
            + "AccountInfoDouble AccountInfoInteger AccountInfoString");
        cat(c, "Array",          "ArrayBsearch ArrayCompare ArrayCopy ArrayCopyRates ArrayCopySeries ArrayDimension ArrayFill\n"
            + "ArrayFree ArrayGetAsSeries ArrayInitialize ArrayInsert ArrayIsDynamic ArrayIsSeries\n"
            + "ArrayMaximum ArrayMinimum ArrayPrint ArrayRange ArrayRemove ArrayResize ArrayReverse\n"
            + "ArraySetAsSeries ArraySize ArraySort ArraySwap");
        cat(c, "Checkup",        "GetLastError IsStopped UninitializeReason MQLInfoInteger MQLInfoString MQLSetInteger Period\n"
            + "Symbol Digits Point IsConnected IsDemo IsDllsAllowed IsExpertEnabled IsLibrariesAllowed\n"
            + "IsOptimization IsTesting IsTradeAllowed IsTradeContextBusy IsVisualMode TerminalCompany\n"
            + "TerminalName TerminalPath TerminalInfoInteger TerminalInfoString TerminalInfoDouble");
        cat(c, "Common",         "Alert CheckPointer Comment DebugBreak ExpertRemove GetPointer GetTickCount GetTickCount64\n"
            + "GetMicrosecondCount MessageBox PeriodSeconds PlaySound Print PrintFormat ResetLastError\n"
            + "ResourceCreate ResourceFree ResourceReadImage ResourceSave SetUserError Sleep TerminalClose\n"
            + "TesterHideIndicators TesterStatistics TesterStop TesterWithdrawal TranslateKey ZeroMemory\n"
            + "CryptEncode CryptDecode SendFTP SendMail SendNotification WebRequest");
        cat(c, "Conversion",     "CharToString CharToStr CharArrayToString ColorToARGB ColorToString DoubleToString DoubleToStr\n"
            + "EnumToString IntegerToString NormalizeDouble ShortToString ShortArrayToString StringFormat\n"
            + "StringToCharArray StringToColor StringToDouble StringToInteger StringToShortArray\n"
            + "StringToTime TimeToString TimeToStr StrToDouble StrToInteger StrToTime CharArrayToStruct\n"
            + "StructToCharArray");
        cat(c, "DateTime",       "TimeCurrent TimeLocal TimeGMT TimeDaylightSavings TimeGMTOffset TimeToStruct StructToTime\n"
            + "Day DayOfWeek DayOfYear Hour Minute Month Seconds TimeDay TimeDayOfWeek TimeDayOfYear\n"
            + "TimeHour TimeMinute TimeMonth TimeSeconds TimeYear Year");
        cat(c, "Math",           "MathAbs MathArccos MathArcsin MathArctan MathArctan2 MathCeil MathCos MathExp MathFloor\n"
            + "MathLog MathLog10 MathMax MathMin MathMod MathPow MathRand MathRound MathSin MathSqrt\n"
            + "MathSrand MathTan MathIsValidNumber MathExpm1 MathLog1p MathArccosh MathArcsinh MathArctanh\n"
            + "MathCosh MathSinh MathTanh MathSwap");
        cat(c, "Object",         "ObjectCreate ObjectName ObjectDelete ObjectsDeleteAll ObjectFind ObjectGetTimeByValue\n"
            + "ObjectGetValueByTime ObjectMove ObjectsTotal ObjectGetDouble ObjectGetInteger ObjectGetString\n"
            + "ObjectSetDouble ObjectSetInteger ObjectSetString TextSetFont TextOut TextGetSize\n"
            + "ObjectDescription ObjectGet ObjectSet ObjectSetText ObjectSetFiboDescription ObjectType");
        cat(c, "CustomIndicator","SetIndexBuffer IndicatorSetDouble IndicatorSetInteger IndicatorSetString SetIndexArrow\n"
            + "SetIndexDrawBegin SetIndexEmptyValue SetIndexLabel SetIndexShift SetIndexStyle SetLevelStyle\n"
            + "SetLevelValue IndicatorBuffers IndicatorCounted IndicatorDigits IndicatorShortName\n"
            + "PlotIndexSetDouble PlotIndexSetInteger PlotIndexSetString PlotIndexGetInteger\n"
            + "HideTestIndicators");
        cat(c, "Timeseries",     "SeriesInfoInteger Bars BarsCalculated IndicatorCreate IndicatorParameters IndicatorRelease\n"
            + "CopyBuffer CopyRates CopySeries CopyTime CopyOpen CopyHigh CopyLow CopyClose CopyTickVolume\n"
            + "CopyRealVolume CopySpread CopyTicks CopyTicksRange iBars iBarShift iClose iHigh iHighest\n"
            + "iLow iLowest iOpen iTime iVolume RefreshRates");
        // Category labels are stored as values and never split, so a label with spaces and
        // parentheses reaches the report unchanged.
        cat(c, "Trading (Classic)","OrderSend OrderClose OrderCloseBy OrderClosePrice OrderCloseTime OrderComment OrderCommission\n"
            + "OrderDelete OrderExpiration OrderLots OrderMagicNumber OrderModify OrderOpenPrice\n"
            + "OrderOpenTime OrderPrint OrderProfit OrderSelect OrdersHistoryTotal OrderStopLoss OrdersTotal\n"
            + "OrderSwap OrderSymbol OrderTakeProfit OrderTicket OrderType");
        cat(c, "Trading (Extended)","OrderCalcMargin OrderCalcProfit OrderCheck OrderSendAsync PositionsTotal PositionGetSymbol\n"
            + "PositionSelect PositionSelectByTicket PositionGetDouble PositionGetInteger PositionGetString\n"
            + "PositionGetTicket OrderGetTicket OrderGetDouble OrderGetInteger OrderGetString HistorySelect\n"
            + "HistorySelectByPosition HistoryOrderSelect HistoryOrdersTotal HistoryOrderGetTicket\n"
            + "HistoryOrderGetDouble HistoryOrderGetInteger HistoryOrderGetString HistoryDealSelect\n"
            + "HistoryDealsTotal HistoryDealGetTicket HistoryDealGetDouble HistoryDealGetInteger\n"
            + "HistoryDealGetString");
        cat(c, "MarketInfo",     "SymbolsTotal SymbolName SymbolSelect SymbolIsSynchronized SymbolInfoDouble SymbolInfoInteger\n"
            + "SymbolInfoString SymbolInfoMarginRate SymbolInfoTick SymbolInfoSessionQuote\n"
            + "SymbolInfoSessionTrade MarketBookAdd MarketBookRelease MarketBookGet MarketInfo");
        cat(c, "Indicators",     "iAC iAD iADX iADXWilder iAlligator iAMA iAO iATR iBearsPower iBands iBandsOnArray\n"
            + "iBullsPower iBWMFI iCCI iCCIOnArray iChaikin iCustom iDEMA iDeMarker iEnvelopes\n"
            + "iEnvelopesOnArray iForce iFractals iFrAMA iGator iIchimoku iMA iMAOnArray iMACD iMFI\n"
            + "iMomentum iMomentumOnArray iOBV iOsMA iRSI iRSIOnArray iRVI iSAR iStdDev iStdDevOnArray\n"
            + "iStochastic iTEMA iTriX iVIDyA iVolumes iWPR");
        cat(c, "String",         "StringAdd StringBufferLen StringCompare StringConcatenate StringFill StringFind\n"
            + "StringGetCharacter StringGetChar StringInit StringLen StringReplace StringReserve\n"
            + "StringSetCharacter StringSetChar StringSplit StringSubstr StringToLower StringToUpper\n"
            + "StringTrimLeft StringTrimRight");
        cat(c, "File",           "FileOpen FileClose FileCopy FileDelete FileFindFirst FileFindNext FileFindClose FileFlush\n"
            + "FileGetInteger FileIsEnding FileIsLineEnding FileIsExist FileMove FileReadArray FileReadBool\n"
            + "FileReadDatetime FileReadDouble FileReadFloat FileReadInteger FileReadLong FileReadNumber\n"
            + "FileReadString FileReadStruct FileSeek FileSize FileTell FileWrite FileWriteArray\n"
            + "FileWriteDouble FileWriteFloat FileWriteInteger FileWriteLong FileWriteString\n"
            + "FileWriteStruct FileLoad FileSave FolderCreate FolderDelete FolderClean");
        cat(c, "GlobalVariables","GlobalVariableCheck GlobalVariableTime GlobalVariableDel GlobalVariableGet GlobalVariableName\n"
            + "GlobalVariableSet GlobalVariablesFlush GlobalVariableTemp GlobalVariableSetOnCondition\n"
            + "GlobalVariablesDeleteAll GlobalVariablesTotal");
        cat(c, "Events",         "EventSetMillisecondTimer EventSetTimer EventKillTimer EventChartCustom");
        cat(c, "Chart",          "ChartApplyTemplate ChartSaveTemplate ChartWindowFind ChartTimePriceToXY ChartXYToTimePrice\n"
            + "ChartOpen ChartFirst ChartNext ChartClose ChartSymbol ChartPeriod ChartRedraw ChartSetDouble\n"
            + "ChartSetInteger ChartSetString ChartGetDouble ChartGetInteger ChartGetString ChartNavigate\n"
            + "ChartID ChartIndicatorAdd ChartIndicatorDelete ChartIndicatorGet ChartIndicatorName\n"
            + "ChartIndicatorsTotal ChartWindowOnDropped ChartPriceOnDropped ChartTimeOnDropped\n"
            + "ChartXOnDropped ChartYOnDropped ChartSetSymbolPeriod ChartScreenShot");
        cat(c, "Window",         "WindowBarsPerChart WindowExpertName WindowFind WindowFirstVisibleBar WindowHandle\n"
            + "WindowIsVisible WindowOnDropped WindowPriceMax WindowPriceMin WindowPriceOnDropped\n"
            + "WindowRedraw WindowScreenShot WindowTimeOnDropped WindowXOnDropped WindowYOnDropped\n"
            + "WindowsTotal");
        // The map is assigned once here and never written again, so every later read sees the same
        // catalogue.
        CATALOGUE = c;
    }

    /**
     * Adds each name in names under category. Because putIfAbsent is used, a name listed in two
     * categories keeps the first one, so moving a cat call earlier changes which category such a
     * name reports.
     */
    private static void cat(Map<String, String> c, String category, String names) {
        // trim removes leading and trailing whitespace so split does not yield an empty first
        // token; the isEmpty check still guards an all-whitespace string.
        for (String n : names.trim().split("\\s+")) if (!n.isEmpty()) c.putIfAbsent(n, category);
    }

    public static class Report {
        /**
         * used holds every non-keyword identifier seen before an opening parenthesis, user-defined
         * ones included; supported, missing and unresolved split the used names that are not
         * user-defined, each such name landing in exactly one.
         */
        public final Set<String> used        = new LinkedHashSet<>();
        public final Set<String> supported   = new LinkedHashSet<>();
        public final Set<String> missing     = new LinkedHashSet<>(); // called, in catalogue, NOT implemented
        /**
         * Filled from function definitions, so it may also hold functions that are defined but
         * never called.
         */
        public final Set<String> userDefined = new LinkedHashSet<>();
        public final Set<String> unresolved  = new LinkedHashSet<>(); // called, neither standard nor user

        /**
         * User-defined functions never count against full support; only missing or unresolved
         * names do, so an empty report is fully supported.
         */
        public boolean isFullySupported() { return missing.isEmpty() && unresolved.isEmpty(); }

        /**
         * Share of classified built-ins that are supported; unresolved names are left out of the
         * denominator. Example: 2 supported and 1 missing give 100.0*2/3 = 66.67, rounded to 67.
         * With nothing to measure it returns 100 instead of dividing by zero.
         */
        public int coveragePercent() {
            int total = supported.size() + missing.size();
            if (total == 0) return 100;
            // Math.round on a double returns a long, hence the cast; the value lies in 0..100 so
            // it fits in an int.
            return (int) Math.round(100.0 * supported.size() / total);
        }

        /**
         * Builds a multi-line plain-text summary framed by two rule lines, then lists missing
         * names with their category and unresolved names, and ends with a verdict line.
         */
        public String toText() {
            StringBuilder b = new StringBuilder();
            b.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            b.append(" SCRIPT COMPATIBILITY REPORT\n");
            b.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
            // The built-in count is supported plus missing, matching the coveragePercent
            // denominator and excluding unresolved names.
            b.append(" Built-in calls used : ").append(supported.size() + missing.size()).append("\n");
            b.append(" Supported           : ").append(supported.size()).append("\n");
            b.append(" MISSING             : ").append(missing.size()).append("\n");
            b.append(" Unresolved          : ").append(unresolved.size()).append("\n");
            b.append(" User functions      : ").append(userDefined.size()).append("\n");
            b.append(" Coverage            : ").append(coveragePercent()).append("%\n");
            if (!missing.isEmpty()) {
                b.append("\n--- NOT IMPLEMENTED ON THIS PLATFORM ---\n");
                // analyze and platformCoverage only put catalogued names in missing, but the set
                // is public and mutable, so a name added from outside the catalogue prints with
                // the fallback category.
                for (String m : missing)
                    b.append("  ").append(m).append("()   [").append(CATALOGUE.getOrDefault(m, "?")).append("]\n");
            }
            if (!unresolved.isEmpty()) {
                b.append("\n--- UNRESOLVED (typo, or #include not merged) ---\n");
                for (String u : unresolved) b.append("  ").append(u).append("()\n");
            }
            // The verdict follows isFullySupported, so a file with only user-defined and supported
            // calls gets the positive line.
            if (isFullySupported()) b.append("\n\u2705 This file uses nothing the platform cannot execute.\n");
            else                    b.append("\n\u274c This file will NOT run correctly until the list above is closed.\n");
            return b.toString();
        }
    }

    // Functions that look like calls but are really language keywords / constructs
    private static final Set<String> NOT_A_CALL = new LinkedHashSet<>(Arrays.asList(
        "OnInit","OnDeinit","OnTick","OnStart","OnCalculate","OnTimer","OnTrade",
        "OnTradeTransaction","OnChartEvent","OnTester","OnTesterInit","OnTesterPass",
        "OnTesterDeinit","OnBookEvent","init","start","deinit",
        "if","else","for","while","do","switch","case","return","sizeof","new","delete",
        "break","continue","catch","throw","int","double","string","bool","datetime",
        "color","void","long","ulong","short","ushort","char","uchar","uint","float",
        "struct","class","enum"));

    /**
     * Captures an identifier followed by optional whitespace and an opening parenthesis. The word
     * boundary stops a match starting mid-identifier, but names after a dot or arrow still match,
     * as do function definitions themselves, which analyze later sets aside as user-defined.
     */
    private static final java.util.regex.Pattern CALL_PATTERN =
        java.util.regex.Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

    /**
     * Scans a script and reports the built-ins it calls, split into
     * supported, missing and unresolved names.
     *
     * @param source          MQL4/MQL5 source text
     * @param supportedNames  the names your interpreter's method lookup resolves
     */
    public static Report analyze(String source, Set<String> supportedNames) {
        // A fresh Report per call; nothing is shared between scans.
        Report r = new Report();
        // Null or empty source yields an empty report, which counts as fully supported at 100
        // percent coverage.
        if (source == null || source.isEmpty()) return r;

        // Stripping first keeps both regex passes from seeing names inside comments or quoted
        // text, while newlines ending line comments survive so the multiline definition pattern
        // still anchors on line starts.
        String code = stripCommentsAndStrings(source);

        // user-defined functions first: MQL allows a script to define its own Sleep() etc.
        java.util.regex.Matcher def = java.util.regex.Pattern
            .compile("(?m)^\\s*(?:static\\s+|virtual\\s+|const\\s+)*(?:void|int|double|bool|string|datetime|color|long|ulong|short|ushort|char|uchar|uint|float)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*\\(")
            .matcher(code);
        while (def.find()) r.userDefined.add(def.group(1));

        // The definition pass above only records lines that start with optional static, virtual or
        // const and one of the listed return types; a function returning any other type is not
        // recorded as user-defined and its calls are classified like any other name.
        java.util.regex.Matcher call = CALL_PATTERN.matcher(code);
        while (call.find()) {
            String name = call.group(1);
            // Keywords and event handlers such as if( or OnTick( look like calls to the pattern
            // and are skipped.
            if (NOT_A_CALL.contains(name)) continue;
            r.used.add(name);
        }

        // Checked in this order: a user definition wins even if the platform also implements the
        // name, then the supported set, then the catalogue; anything else is unresolved. Example:
        // with supportedNames = {Print}, a script calling Print, Sleep and an undefined MyHelper
        // gives supported {Print}, missing {Sleep}, unresolved {MyHelper}.
        for (String name : r.used) {
            if (r.userDefined.contains(name)) continue;
            // A null supportedNames acts as an empty set, so every catalogued call becomes
            // missing.
            if (supportedNames != null && supportedNames.contains(name)) r.supported.add(name);
            else if (CATALOGUE.containsKey(name))                        r.missing.add(name);
            else                                                         r.unresolved.add(name);
        }
        return r;
    }

    /** Remove // comments, block comments and string literals so a call mentioned in
     *  prose or a message is not reported as a call. */
    private static String stripCommentsAndStrings(String s) {
        // Output never exceeds the input length, because removed spans are dropped and each
        // literal shrinks to one space.
        StringBuilder out = new StringBuilder(s.length());
        int i = 0, n = s.length();
        while (i < n) {
            char ch = s.charAt(i);
            // The scan stops on the newline without consuming it, so the next iteration copies it
            // and line structure survives.
            if (ch == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
                while (i < n && s.charAt(i) != '\n') i++;
            } else if (ch == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
                // Skips the opening pair, then scans for the closing pair; the whole block,
                // newlines included, is dropped with nothing in its place, so text on either side
                // is joined.
                i += 2;
                while (i + 1 < n && !(s.charAt(i) == '*' && s.charAt(i + 1) == '/')) i++;
                // Steps past the closing pair; for an unterminated block the scan stops at the
                // last character and this moves i past n, ending the outer loop with the rest of
                // the input discarded.
                i += 2;
            } else if (ch == '"' || ch == '\'') {
                // Double and single quotes both open a literal that ends only at the same quote
                // character.
                char q = ch; i++;
                while (i < n) {
                    // A backslash skips itself and the next character, so an escaped quote does
                    // not end the literal.
                    if (s.charAt(i) == '\\') { i += 2; continue; }
                    if (s.charAt(i) == q) { i++; break; }
                    i++;
                }
                // The literal becomes one space, keeping neighbouring tokens apart: Print("a")
                // becomes Print( ), which the call pattern still matches. An unterminated literal
                // swallows the rest of the input.
                out.append(' ');
            } else { out.append(ch); i++; }
        }
        return out.toString();
    }

    // ── Querying the platform itself ─────────────────────────────────────

    /** Names of every catalogued built-in function. */
    public static Set<String> platformFunctionNames() {
        // Returns a copy in catalogue order, so callers may change it without touching the
        // catalogue.
        return new LinkedHashSet<>(CATALOGUE.keySet());
    }

    /**
     * Returns false for null instead of querying the map.
     */
    public static boolean isStandardFunction(String name) { return name != null && CATALOGUE.containsKey(name); }
    /**
     * Returns null for any name outside the catalogue, null itself included.
     */
    public static String  categoryOf(String name)         { return CATALOGUE.get(name); }
    public static int     catalogueSize()                 { return CATALOGUE.size(); }
    /**
     * Same names as platformFunctionNames, as a list copy in catalogue order.
     */
    public static List<String> allCatalogued()            { return new ArrayList<>(CATALOGUE.keySet()); }

    /**
     * How much of the whole MQL API this platform implements.
     * Every function in the catalogue that is in {@code supportedNames} passes.
     */
    public static Report platformCoverage(Set<String> supportedNames) {
        // Treats the catalogue as if one script called every function, so used equals the
        // catalogue and each name is supported or missing, with unresolved and userDefined left
        // empty. isFullySupported is then true only when every catalogued name is supported, and 3
        // supported of 4 names would give 75 percent.
        Report r = new Report();
        for (String name : CATALOGUE.keySet()) {
            r.used.add(name);
            // Names in supportedNames outside the catalogue are ignored here; a null set marks
            // everything missing.
            if (supportedNames != null && supportedNames.contains(name)) r.supported.add(name);
            else r.missing.add(name);
        }
        return r;
    }
}
