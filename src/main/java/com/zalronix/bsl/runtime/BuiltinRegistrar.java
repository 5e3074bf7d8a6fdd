/*
 * Fills a BSL Environment with MQL-style named constants and built-in functions. Each built-in is
 * a lambda wrapped by FunctionDef.createBuiltIn that receives the evaluated argument array and a
 * context. registerAll is the one entry point, and it runs the private group registrars one after
 * another on the same environment. Trading, account, market, indicator, logging and error
 * built-ins fetch a TradingHost from the context on every call and fall back to fixed defaults
 * when it is null, so a script can run with no host attached. The remaining built-ins work only on
 * their arguments, the system clock and one shared random generator, except TimeToStruct and
 * StructToTime, which exchange values through mdt_* global variables.
 */
package com.zalronix.bsl.runtime;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Регистратор всех встроенных функций BSL.
 * Регистрирует константы и встроенные функции в стиле MQL4/MQL5, часть из них — заглушки.
 */
public class BuiltinRegistrar {

    /**
     * The field is static, so one generator serves every environment this class fills. MathSrand
     * in any script reseeds the sequence that MathRand reads for all of them, and seeding with the
     * same value repeats the same sequence of results.
     */
    private static final Random random = new Random();

    /** Зарегистрировать все встроенные функции и константы */
    public static void registerAll(Environment env) {
        // Константы (предопределённые переменные MQL)
        registerConstants(env);

        // Математические функции
        registerMath(env);

        // Строковые функции
        registerStrings(env);

        // Массивы
        registerArrays(env);

        // Время
        registerTime(env);

        // Торговля
        registerTrading(env);

        // Аккаунт
        registerAccount(env);

        // Рыночные данные
        registerMarket(env);

        // Индикаторы
        registerIndicators(env);

        // Утилиты
        registerMisc(env);
    }

    /**
     * Defines names through defineConstant rather than registerFunction, so these names resolve to
     * values rather than to calls. Several names from different groups share a value: OP_BUY,
     * MODE_SMA, PRICE_CLOSE, MODE_MAIN and SELECT_BY_POS are all 0, so a value alone cannot tell a
     * script which group a constant came from.
     */
    private static void registerConstants(Environment env) {
        env.defineConstant("true", BslValue.ofBool(true));
        env.defineConstant("false", BslValue.ofBool(false));
        env.defineConstant("NULL", BslValue.nullValue());

        // Типы ордеров
        env.defineConstant("OP_BUY", BslValue.ofInt(0));
        // Order type codes run 0 to 5 in the order buy, sell, buy limit, sell limit, buy stop,
        // sell stop. OrderSend passes its second argument to the host unchanged, so these are the
        // cmd values the host receives.
        env.defineConstant("OP_SELL", BslValue.ofInt(1));
        env.defineConstant("OP_BUYLIMIT", BslValue.ofInt(2));
        env.defineConstant("OP_SELLLIMIT", BslValue.ofInt(3));
        env.defineConstant("OP_BUYSTOP", BslValue.ofInt(4));
        env.defineConstant("OP_SELLSTOP", BslValue.ofInt(5));

        // Константы для OrderSelect
        env.defineConstant("SELECT_BY_POS", BslValue.ofInt(0));
        // SELECT_BY_POS and MODE_TRADES are both 0, which equals the defaults OrderSelect uses
        // when its second or third argument is left out.
        env.defineConstant("SELECT_BY_TICKET", BslValue.ofInt(1));
        env.defineConstant("MODE_TRADES", BslValue.ofInt(0));
        env.defineConstant("MODE_HISTORY", BslValue.ofInt(1));

        // Таймфреймы
        env.defineConstant("PERIOD_M1", BslValue.ofInt(1));
        // Timeframe values count minutes: H4 is 4 × 60 = 240, D1 is 24 × 60 = 1440, W1 is 7 × 1440
        // = 10080 and MN1 is 30 × 1440 = 43200. The value Period returns without a host, 60,
        // equals PERIOD_H1.
        env.defineConstant("PERIOD_M5", BslValue.ofInt(5));
        env.defineConstant("PERIOD_M15", BslValue.ofInt(15));
        env.defineConstant("PERIOD_M30", BslValue.ofInt(30));
        env.defineConstant("PERIOD_H1", BslValue.ofInt(60));
        env.defineConstant("PERIOD_H4", BslValue.ofInt(240));
        env.defineConstant("PERIOD_D1", BslValue.ofInt(1440));
        env.defineConstant("PERIOD_W1", BslValue.ofInt(10080));
        env.defineConstant("PERIOD_MN1", BslValue.ofInt(43200));

        // Методы расчёта MA
        env.defineConstant("MODE_SMA", BslValue.ofInt(0));
        // MA method codes reach the host untouched, as the third element of the parameter array
        // that iMA hands to createIndicator.
        env.defineConstant("MODE_EMA", BslValue.ofInt(1));
        env.defineConstant("MODE_SMMA", BslValue.ofInt(2));
        env.defineConstant("MODE_LWMA", BslValue.ofInt(3));

        // Цены
        env.defineConstant("PRICE_CLOSE", BslValue.ofInt(0));
        // Applied-price codes go to the host as the appliedPrice element in the iMA, iRSI, iMACD,
        // iBands, iCCI and iADX parameter arrays; none of the built-ins here checks the range.
        env.defineConstant("PRICE_OPEN", BslValue.ofInt(1));
        env.defineConstant("PRICE_HIGH", BslValue.ofInt(2));
        env.defineConstant("PRICE_LOW", BslValue.ofInt(3));
        env.defineConstant("PRICE_MEDIAN", BslValue.ofInt(4));
        env.defineConstant("PRICE_TYPICAL", BslValue.ofInt(5));
        env.defineConstant("PRICE_WEIGHTED", BslValue.ofInt(6));

        // MACD константы
        env.defineConstant("MODE_MAIN", BslValue.ofInt(0));
        // MODE_MAINLINE and MODE_SIGNALLINE give MODE_MAIN and MODE_SIGNAL a second name with the
        // same values. iMACD, iStochastic, iBands and iADX use the mode argument directly as the
        // host buffer index, so 0 reads buffer 0 and 1 reads buffer 1.
        env.defineConstant("MODE_SIGNAL", BslValue.ofInt(1));
        env.defineConstant("MODE_MAINLINE", BslValue.ofInt(0));
        env.defineConstant("MODE_SIGNALLINE", BslValue.ofInt(1));

        // Bollinger Bands
        env.defineConstant("MODE_UPPER", BslValue.ofInt(1));
        // These are buffer indexes for iBands. Buffer 0 has no band-specific name here, but
        // MODE_MAIN, also 0, reaches it.
        env.defineConstant("MODE_LOWER", BslValue.ofInt(2));

        // Ошибки
        env.defineConstant("ERR_NO_ERROR", BslValue.ofInt(0));
        // Error codes are plain integers. GetLastError returns whatever number the host reports,
        // so scripts compare its result against these names.
        env.defineConstant("ERR_NO_RESULT", BslValue.ofInt(1));
        env.defineConstant("ERR_COMMON_ERROR", BslValue.ofInt(2));
        env.defineConstant("ERR_INVALID_TRADE_PARAMETERS", BslValue.ofInt(3));
        env.defineConstant("ERR_SERVER_BUSY", BslValue.ofInt(4));
        env.defineConstant("ERR_OLD_VERSION", BslValue.ofInt(5));
        env.defineConstant("ERR_NO_CONNECTION", BslValue.ofInt(6));
        env.defineConstant("ERR_NOT_ENOUGH_RIGHTS", BslValue.ofInt(7));
        env.defineConstant("ERR_TOO_FREQUENT_REQUESTS", BslValue.ofInt(8));
        env.defineConstant("ERR_MALFUNCTIONAL_TRADE", BslValue.ofInt(9));
        env.defineConstant("ERR_INVALID_PRICE", BslValue.ofInt(129));
        env.defineConstant("ERR_INVALID_STOPS", BslValue.ofInt(130));
        env.defineConstant("ERR_INVALID_TRADE_VOLUME", BslValue.ofInt(131));
        env.defineConstant("ERR_MARKET_CLOSED", BslValue.ofInt(132));
        env.defineConstant("ERR_TRADE_DISABLED", BslValue.ofInt(133));
        env.defineConstant("ERR_NOT_ENOUGH_MONEY", BslValue.ofInt(134));
        env.defineConstant("ERR_PRICE_CHANGED", BslValue.ofInt(135));
        env.defineConstant("ERR_OFF_QUOTES", BslValue.ofInt(136));

        // Math constants
        env.defineConstant("M_PI", BslValue.ofDouble(Math.PI));
        // Both carry the full double precision of the java.lang.Math constants.
        env.defineConstant("M_E", BslValue.ofDouble(Math.E));

        // Color constants (простейшие)
        env.defineConstant("clrRed", BslValue.ofColor(0xFF0000));
        env.defineConstant("clrGreen", BslValue.ofColor(0x00FF00));
        env.defineConstant("clrBlue", BslValue.ofColor(0x0000FF));
        env.defineConstant("clrWhite", BslValue.ofColor(0xFFFFFF));
        env.defineConstant("clrBlack", BslValue.ofColor(0x000000));
        env.defineConstant("clrYellow", BslValue.ofColor(0xFFFF00));
        env.defineConstant("clrOrange", BslValue.ofColor(0xFFA500));
        env.defineConstant("clrGold", BslValue.ofColor(0xFFD700));
        env.defineConstant("clrSilver", BslValue.ofColor(0xC0C0C0));
        env.defineConstant("clrGray", BslValue.ofColor(0x808080));

        // Коды возврата OnInit
        env.defineConstant("INIT_SUCCEEDED", BslValue.ofInt(0));
        // OnInit result codes: 0 for success, and non-zero values for the two kinds of failure.
        env.defineConstant("INIT_FAILED", BslValue.ofInt(1));
        env.defineConstant("INIT_PARAMETERS_INCORRECT", BslValue.ofInt(2));
    }

    private static void registerMath(Environment env) {
        env.registerFunction(FunctionDef.createBuiltIn("MathAbs", "double", (args, ctx) ->
                BslValue.ofDouble(Math.abs(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathCeil", "double", (args, ctx) ->
                BslValue.ofDouble(Math.ceil(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathFloor", "double", (args, ctx) ->
                BslValue.ofDouble(Math.floor(args[0].toDouble()))));

        // Math.round returns a long and rounds halves toward positive infinity, so 2.5 gives 3.0
        // and -2.5 gives -2.0. NaN becomes 0, and values beyond the long range clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE before widening back to double.
        env.registerFunction(FunctionDef.createBuiltIn("MathRound", "double", (args, ctx) ->
                BslValue.ofDouble(Math.round(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathSqrt", "double", (args, ctx) ->
                BslValue.ofDouble(Math.sqrt(args[0].toDouble()))));

        // Follows Math.pow's special cases, for example a zero exponent gives 1.0 for any base,
        // NaN included.
        env.registerFunction(FunctionDef.createBuiltIn("MathPow", "double", (args, ctx) ->
                BslValue.ofDouble(Math.pow(args[0].toDouble(), args[1].toDouble()))));

        // Natural logarithm. An argument of zero gives negative infinity and a negative argument
        // gives NaN; both pass through unchanged, and MathIsValidNumber reports them as invalid.
        // MathSqrt of a negative number gives NaN in the same way.
        env.registerFunction(FunctionDef.createBuiltIn("MathLog", "double", (args, ctx) ->
                BslValue.ofDouble(Math.log(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathLog10", "double", (args, ctx) ->
                BslValue.ofDouble(Math.log10(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathExp", "double", (args, ctx) ->
                BslValue.ofDouble(Math.exp(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathSin", "double", (args, ctx) ->
                BslValue.ofDouble(Math.sin(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathCos", "double", (args, ctx) ->
                BslValue.ofDouble(Math.cos(args[0].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathTan", "double", (args, ctx) ->
                BslValue.ofDouble(Math.tan(args[0].toDouble()))));

        // Math.max returns NaN if either operand is NaN, so MathMax(NaN, 1) is NaN. In
        // ArrayMaximum, by contrast, a NaN element never wins. MathMin behaves the same way.
        env.registerFunction(FunctionDef.createBuiltIn("MathMax", "double", (args, ctx) ->
                BslValue.ofDouble(Math.max(args[0].toDouble(), args[1].toDouble()))));

        env.registerFunction(FunctionDef.createBuiltIn("MathMin", "double", (args, ctx) ->
                BslValue.ofDouble(Math.min(args[0].toDouble(), args[1].toDouble()))));

        // nextInt(32768) yields 0 to 32767 inclusive, drawn from the shared static generator.
        env.registerFunction(FunctionDef.createBuiltIn("MathRand", "int", (args, ctx) ->
                BslValue.ofInt(random.nextInt(32768))));

        env.registerFunction(FunctionDef.createBuiltIn("MathSrand", "void", (args, ctx) -> {
            // The seed comes from toLong. Because the generator is shared, reseeding here changes
            // the MathRand sequence for every environment filled by this class.
            random.setSeed(args[0].toLong());
            return BslValue.voidValue();
        }));

        // Scales by 10^digits, rounds with Math.round and scales back. For example, 1.23456 with
        // digits 2 gives 123.456, which rounds to 123 and divides back to 1.23. Negative digits
        // round to tens or hundreds: 1234 with -2 uses factor 0.01, 12.34 rounds to 12, and 12 /
        // 0.01 gives about 1200. The result is still a binary double, so its last bits can differ
        // from the decimal value.
        env.registerFunction(FunctionDef.createBuiltIn("NormalizeDouble", "double", (args, ctx) -> {
            double value = args[0].toDouble();
            int digits = args[1].toInt();
            double factor = Math.pow(10, digits);
            return BslValue.ofDouble(Math.round(value * factor) / factor);
        }));
    }

    /**
     * String built-ins read each argument through toStr, so a number passed where text is expected
     * is turned into its string form first.
     */
    private static void registerStrings(Environment env) {
        // The length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
        // counts as 2.
        env.registerFunction(FunctionDef.createBuiltIn("StringLen", "int", (args, ctx) ->
                BslValue.ofInt(args[0].toStr().length())));

        env.registerFunction(FunctionDef.createBuiltIn("StringSubstr", "string", (args, ctx) -> {
            String str = args[0].toStr();
            int start = args[1].toInt();
            // Without a length, or with a negative one, the substring runs to the end of the
            // string. A start outside 0 to length-1 returns an empty string. An end past the string
            // is clamped, so ("abcdef", 4, 10) gives "ef".
            int len = args.length > 2 && args[2].toInt() >= 0 ? args[2].toInt() : str.length() - start;
            if (start < 0 || start >= str.length()) return BslValue.ofString("");
            int end = Math.min(start + len, str.length());
            return BslValue.ofString(str.substring(start, end));
        }));

        // Returns the index of the first match at or after start, or -1 when there is none.
        // String.indexOf treats a negative start as 0 and a start past the end as no match. For
        // ("abcabc", "c", 3) the result is 5.
        env.registerFunction(FunctionDef.createBuiltIn("StringFind", "int", (args, ctx) -> {
            String str = args[0].toStr();
            String sub = args[1].toStr();
            int start = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofInt(str.indexOf(sub, start));
        }));

        // Joins every argument with no separator, unlike Print and Alert, which insert spaces.
        // With no arguments the result is an empty string.
        env.registerFunction(FunctionDef.createBuiltIn("StringConcatenate", "string", (args, ctx) -> {
            StringBuilder sb = new StringBuilder();
            for (BslValue arg : args) sb.append(arg.toStr());
            return BslValue.ofString(sb.toString());
        }));

        // stripLeading removes characters for which Character.isWhitespace holds. StringToInteger
        // and StringToDouble use trim instead, which removes every char up to U+0020, control
        // characters included, but no other Unicode spaces.
        env.registerFunction(FunctionDef.createBuiltIn("StringTrimLeft", "string", (args, ctx) ->
                BslValue.ofString(args[0].toStr().stripLeading())));

        env.registerFunction(FunctionDef.createBuiltIn("StringTrimRight", "string", (args, ctx) ->
                BslValue.ofString(args[0].toStr().stripTrailing())));

        // toUpperCase without a locale follows the JVM default locale, so letters such as i can
        // map differently between machines. DoubleToString, by contrast, fixes Locale.ROOT.
        // StringToLower works the same way.
        env.registerFunction(FunctionDef.createBuiltIn("StringToUpper", "string", (args, ctx) ->
                BslValue.ofString(args[0].toStr().toUpperCase())));

        env.registerFunction(FunctionDef.createBuiltIn("StringToLower", "string", (args, ctx) ->
                BslValue.ofString(args[0].toStr().toLowerCase())));

        env.registerFunction(FunctionDef.createBuiltIn("StringReplace", "int", (args, ctx) -> {
            // The changed string goes into the first slot, which the interpreter writes back to the
            // caller's variable; the result is the number of replacements.
            String str = args[0].toStr();
            String find = args[1].toStr();
            // An empty search string returns 0 and leaves args[0] untouched. The guard runs before
            // the counting loop, whose step would otherwise stay at the same index forever.
            if (find.isEmpty()) return BslValue.ofInt(0);
            int count = 0;
            // Counting resumes after the end of each match, so counted matches never overlap,
            // which is also how String.replace proceeds. "aaaa" with "aa" counts 2, and "aaa"
            // counts 1 and becomes "ba" when "aa" is replaced by "b".
            for (int i = str.indexOf(find); i >= 0; i = str.indexOf(find, i + find.length())) count++;
            // The replacement text args[2] is read only on this path, after the empty-search
            // check, so a call with an empty search string needs no third argument.
            args[0] = BslValue.ofString(str.replace(find, args[2].toStr()));
            return BslValue.ofInt(count);
        }));

        // The value goes through toLong before formatting, so the text has no fraction part, no
        // grouping separators and a leading minus sign for negative values.
        env.registerFunction(FunctionDef.createBuiltIn("IntegerToString", "string", (args, ctx) ->
                BslValue.ofString(String.valueOf(args[0].toLong()))));

        env.registerFunction(FunctionDef.createBuiltIn("DoubleToString", "string", (args, ctx) -> {
            double val = args[0].toDouble();
            // digits must be zero or more, because a pattern such as %.-1f is not a valid format
            // specification.
            int digits = args.length > 1 ? args[1].toInt() : 8;
            // digits is spliced into the format pattern, so 8 decimals are used by default: 1.5
            // gives "1.50000000". The decimal separator is always a dot, whatever the default
            // locale.
            return BslValue.ofString(String.format(Locale.ROOT, "%." + digits + "f", val));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringToInteger", "long", (args, ctx) -> {
            try {
                // Accepts only a whole decimal integer, optionally signed, after trimming, so " 42
                // " gives 42. "12.5", "1e3", an empty string and any number outside the long range
                // all reach the catch and give 0, so a result of 0 cannot tell a parsed zero from
                // a failure.
                return BslValue.ofLong(Long.parseLong(args[0].toStr().trim()));
            } catch (NumberFormatException e) {
                return BslValue.ofLong(0);
            }
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringToDouble", "double", (args, ctx) -> {
            try {
                // Double.parseDouble also accepts exponent forms and the words NaN and Infinity.
                // So "1e3" gives 1000.0, and "NaN" gives a NaN that MathIsValidNumber reports as
                // invalid. Unparseable text gives 0.0.
                return BslValue.ofDouble(Double.parseDouble(args[0].toStr().trim()));
            } catch (NumberFormatException e) {
                return BslValue.ofDouble(0.0);
            }
        }));
    }

    /**
     * ArrayInitialize and ArrayCopy change elements of the BslValue[] returned by toArray in place
     * and return counts, not new arrays. The array length is never changed by any built-in here.
     */
    private static void registerArrays(Environment env) {
        // Delegates the element count to BslValue.size.
        env.registerFunction(FunctionDef.createBuiltIn("ArraySize", "int", (args, ctx) ->
                BslValue.ofInt(args[0].size())));

        env.registerFunction(FunctionDef.createBuiltIn("ArrayResize", "int", (args, ctx) -> {
            // ArrayResize(array, newSize)
            if (args.length > 1) {
                int newSize = args[1].toInt();
                // Массив не изменяется, возвращается запрошенный размер
                return BslValue.ofInt(newSize);
            }
            return BslValue.ofInt(0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ArrayInitialize", "int", (args, ctx) -> {
            // ArrayInitialize(array, value)
            BslValue[] arr = args[0].toArray();
            BslValue val = args[1];
            // Every slot receives the same BslValue instance rather than one value per slot. The
            // result is the number of slots filled, 0 for an empty array.
            for (int i = 0; i < arr.length; i++) arr[i] = val;
            return BslValue.ofInt(arr.length);
        }));

        // Scans count elements from start, stopping at the array end. The strict comparison keeps
        // the first index of the largest value, so [3, 7, 7, 2] gives 1. If the range is empty, or
        // no element exceeds the initial -Double.MAX_VALUE (for example all NaN or negative
        // infinity), the result is start itself.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayMaximum", "int", (args, ctx) -> {
            BslValue[] arr = args[0].toArray();
            int count = args.length > 1 ? args[1].toInt() : arr.length;
            int start = args.length > 2 ? args[2].toInt() : 0;
            int maxIdx = start;
            double maxVal = -Double.MAX_VALUE;
            for (int i = start; i < Math.min(start + count, arr.length); i++) {
                if (arr[i].toDouble() > maxVal) {
                    maxVal = arr[i].toDouble();
                    maxIdx = i;
                }
            }
            return BslValue.ofInt(maxIdx);
        }));

        // Works like ArrayMaximum but starts from Double.MAX_VALUE and uses a strict less-than, so
        // [4, 1, 1, 9] gives 1. With count 2 and start 2 on that array, only 1 and 9 are scanned
        // and the result is 2. A range of only NaN or positive infinity leaves the result at
        // start.
        env.registerFunction(FunctionDef.createBuiltIn("ArrayMinimum", "int", (args, ctx) -> {
            BslValue[] arr = args[0].toArray();
            int count = args.length > 1 ? args[1].toInt() : arr.length;
            int start = args.length > 2 ? args[2].toInt() : 0;
            int minIdx = start;
            double minVal = Double.MAX_VALUE;
            for (int i = start; i < Math.min(start + count, arr.length); i++) {
                if (arr[i].toDouble() < minVal) {
                    minVal = arr[i].toDouble();
                    minIdx = i;
                }
            }
            return BslValue.ofInt(minIdx);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ArrayCopy", "int", (args, ctx) -> {
            // ArrayCopy(target, source, targetStart, sourceStart, count)
            BslValue[] target = args[0].toArray();
            BslValue[] source = args[1].toArray();
            int tStart = args.length > 2 ? args[2].toInt() : 0;
            int sStart = args.length > 3 ? args[3].toInt() : 0;
            int count = args.length > 4 ? args[4].toInt() : source.length;
            int copied = 0;
            // Copying stops at whichever runs out first: the requested count, the source end or
            // the target end. For example, target length 5, source length 10, target start 3 and
            // the default count of 10 copy two elements, and the result is 2. A count of 0 or less
            // copies nothing.
            for (int i = 0; i < count && sStart + i < source.length && tStart + i < target.length; i++) {
                target[tStart + i] = source[sStart + i];
                copied++;
            }
            return BslValue.ofInt(copied);
        }));
    }

    /**
     * TimeCurrent, TimeLocal, TimeGMT and TimeTradeServer all return the same value: whole seconds
     * since the Unix epoch from the system clock, with the millisecond part dropped by integer
     * division. None of them asks the host.
     */
    private static void registerTime(Environment env) {
        env.registerFunction(FunctionDef.createBuiltIn("TimeCurrent", "datetime", (args, ctx) ->
                BslValue.ofLong(System.currentTimeMillis() / 1000)));

        env.registerFunction(FunctionDef.createBuiltIn("TimeLocal", "datetime", (args, ctx) ->
                BslValue.ofLong(System.currentTimeMillis() / 1000)));

        env.registerFunction(FunctionDef.createBuiltIn("TimeGMT", "datetime", (args, ctx) ->
                BslValue.ofLong(System.currentTimeMillis() / 1000)));

        // Each field extractor converts args[0] with toDatetime and reads one field of the result.
        // Any time zone applied in that conversion belongs to toDatetime, whereas MakeTime,
        // TimeToStruct and StructToTime always use UTC.
        env.registerFunction(FunctionDef.createBuiltIn("TimeYear", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getYear());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeMonth", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getMonthValue());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeDay", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getDayOfMonth());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeHour", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getHour());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeMinute", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getMinute());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeSeconds", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getSecond());
        }));

        // getDayOfWeek().getValue() runs from Monday 1 to Sunday 7. Taking it modulo 7 maps Sunday
        // to 0 and keeps Monday to Saturday as 1 to 6, the same numbering TimeToStruct writes to
        // mdt_day_of_week.
        env.registerFunction(FunctionDef.createBuiltIn("TimeDayOfWeek", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getDayOfWeek().getValue() % 7); // MQL: 0=Sunday
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeDayOfYear", "int", (args, ctx) -> {
            var dt = args[0].toDatetime();
            return BslValue.ofInt(dt.getDayOfYear());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("TimeToString", "string", (args, ctx) -> {
            var dt = args[0].toDatetime();
            // The pattern gives a fixed-width, zero-padded form, with dots between the date parts
            // and a 24-hour clock. A new formatter is built on every call.
            return BslValue.ofString(dt.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss")));
        }));
    }

    /**
     * Trading built-ins forward their arguments to the TradingHost and wrap its result. Without a
     * host, OrderSend gives -1, the other actions give false, and the queries give 0, an empty
     * string or -1, so a script still runs with no host.
     */
    private static void registerTrading(Environment env) {
        env.registerFunction(FunctionDef.createBuiltIn("OrderSend", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofInt(-1);
            String symbol = args[0].toStr();
            int cmd = args[1].toInt();
            double volume = args[2].toDouble();
            double price = args[3].toDouble();
            int slippage = args[4].toInt();
            // The first five arguments are required. Stop loss, take profit and magic default to 0,
            // and the comment defaults to empty.
            double sl = args.length > 5 ? args[5].toDouble() : 0;
            double tp = args.length > 6 ? args[6].toDouble() : 0;
            String comment = args.length > 7 ? args[7].toStr() : "";
            int magic = args.length > 8 ? args[8].toInt() : 0;
            // The nine values reach openOrder in the same order as the script's arguments, and the
            // ticket the host returns is passed back unchanged.
            long ticket = host.openOrder(symbol, cmd, volume, price, slippage, sl, tp, comment, magic);
            return BslValue.ofLong(ticket);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderClose", "bool", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofBool(false);
            long ticket = args[0].toLong();
            double volume = args[1].toDouble();
            double price = args[2].toDouble();
            int slippage = args[3].toInt();
            return BslValue.ofBool(host.closeOrder(ticket, volume, price, slippage));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderModify", "bool", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofBool(false);
            long ticket = args[0].toLong();
            double price = args[1].toDouble();
            double sl = args[2].toDouble();
            double tp = args[3].toDouble();
            return BslValue.ofBool(host.modifyOrder(ticket, price, sl, tp));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderDelete", "bool", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofBool(false);
            long ticket = args[0].toLong();
            return BslValue.ofBool(host.deleteOrder(ticket));
        }));

        // select and pool go to the host unchanged and default to 0, which equals SELECT_BY_POS
        // and MODE_TRADES. The first argument is read as an int whichever selection mode is used.
        env.registerFunction(FunctionDef.createBuiltIn("OrderSelect", "bool", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofBool(false);
            int index = args[0].toInt();
            int select = args.length > 1 ? args[1].toInt() : 0;
            int pool = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofBool(host.selectOrder(index, select, pool));
        }));

        // Both totals come straight from the host and are 0 without one.
        env.registerFunction(FunctionDef.createBuiltIn("OrdersTotal", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getOrdersTotal() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrdersHistoryTotal", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getOrdersHistoryTotal() : 0);
        }));

        // Функции информации об ордере
        env.registerFunction(FunctionDef.createBuiltIn("OrderTicket", "int", (args, ctx) -> {
            // The order-information getters pass no ticket to the host, so the order they describe
            // is whatever the host holds as current. OrderSelect is the built-in here that tells
            // the host which order to use. Without a host, numbers read 0 and strings read empty,
            // while OrderType reads -1, which matches no OP_* code.
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofLong(host != null ? host.getOrderTicket() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderSymbol", "string", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofString(host != null ? host.getOrderSymbol() : "");
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderType", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getOrderType() : -1);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderLots", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOrderLots() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderOpenPrice", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOrderOpenPrice() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderClosePrice", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOrderClosePrice() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderStopLoss", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOrderStopLoss() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderTakeProfit", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOrderTakeProfit() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderProfit", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOrderProfit() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderOpenTime", "datetime", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofLong(host != null ? host.getOrderOpenTime() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderCloseTime", "datetime", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofLong(host != null ? host.getOrderCloseTime() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderComment", "string", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofString(host != null ? host.getOrderComment() : "");
        }));

        env.registerFunction(FunctionDef.createBuiltIn("OrderMagicNumber", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getOrderMagic() : 0);
        }));
    }

    /**
     * Account queries return the host's figures. Without a host, each number is 0 and the currency
     * falls back to "USD".
     */
    private static void registerAccount(Environment env) {
        env.registerFunction(FunctionDef.createBuiltIn("AccountBalance", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getAccountBalance() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("AccountEquity", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getAccountEquity() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("AccountFreeMargin", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getAccountFreeMargin() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("AccountCurrency", "string", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofString(host != null ? host.getAccountCurrency() : "USD");
        }));

        env.registerFunction(FunctionDef.createBuiltIn("AccountNumber", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofLong(host != null ? host.getAccountNumber() : 0);
        }));
    }

    /**
     * Without a host, market built-ins report a fixed profile: symbol EURUSD, period 60
     * (PERIOD_H1), point 0.00001 and 5 digits, which agree because 10^-5 = 0.00001. Prices, bar
     * counts and bar values read 0.
     */
    private static void registerMarket(Environment env) {
        env.registerFunction(FunctionDef.createBuiltIn("Symbol", "string", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofString(host != null ? host.getSymbol() : "EURUSD");
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Period", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getPeriod() : 60);
        }));

        // Ask and Bid are registered as functions, not constants, so each call reads the host's
        // quote at that moment rather than a value fixed at registration.
        env.registerFunction(FunctionDef.createBuiltIn("Ask", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getAsk() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Bid", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getBid() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Point", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getPoint() : 0.00001);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Digits", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getDigits() : 5);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Bars", "int", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getBars() : 0);
        }));

        // Open[i], High[i], Low[i], Close[i], Time[i], Volume[i]: the evaluator calls name(i) for a
        // name that is not an array; without an index, the newest bar.
        env.registerFunction(FunctionDef.createBuiltIn("Open", "double", (args, ctx) -> {
            // The bar index is read only when one is given, and further arguments are ignored. The
            // index goes to the host unchecked, so the host decides what an out-of-range shift
            // returns.
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getOpen(args.length > 0 ? args[0].toInt() : 0) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("High", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getBarHigh(args.length > 0 ? args[0].toInt() : 0) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Low", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getBarLow(args.length > 0 ? args[0].toInt() : 0) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Close", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofDouble(host != null ? host.getClose(args.length > 0 ? args[0].toInt() : 0) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Time", "datetime", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofLong(host != null ? host.getBarTime(args.length > 0 ? args[0].toInt() : 0) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Volume", "long", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofLong(host != null ? host.getBarVolume(args.length > 0 ? args[0].toInt() : 0) : 0);
        }));

        // iOpen, iHigh, iLow, iClose, iVolume, iTime — доступ к серии цен
        env.registerFunction(FunctionDef.createBuiltIn("iOpen", "double", (args, ctx) -> {
            // The iXxx forms read the shift from the third argument and default it to 0 when fewer
            // than three are given. Only the shift reaches the host, so iClose(s, tf, 3) and
            // Close(3) make the same host call.
            Environment.TradingHost host = ctx.getTradingContext();
            int shift = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofDouble(host != null ? host.getOpen(shift) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("iHigh", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            int shift = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofDouble(host != null ? host.getBarHigh(shift) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("iLow", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            int shift = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofDouble(host != null ? host.getBarLow(shift) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("iClose", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            int shift = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofDouble(host != null ? host.getClose(shift) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("iVolume", "long", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            int shift = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofLong(host != null ? host.getBarVolume(shift) : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("iTime", "datetime", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            int shift = args.length > 2 ? args[2].toInt() : 0;
            return BslValue.ofLong(host != null ? host.getBarTime(shift) : 0);
        }));
    }

    /**
     * Each indicator built-in asks the host for a handle by type name, symbol, timeframe and a
     * parameter array in a fixed order. It then reads one value at the given shift from one buffer
     * into a one-slot array. createIndicator is called on every evaluation, and any reuse of
     * handles is left to the host. If the host writes nothing, the result is 0.0, because a new
     * double array starts zeroed.
     */
    private static void registerIndicators(Environment env) {
        // Needs all seven arguments: symbol, timeframe, MA period, MA shift, method (MODE_SMA to
        // MODE_LWMA), applied price (PRICE_*) and bar shift. The MA shift travels inside the
        // parameter array, while the bar shift is passed to readBarBuffer to choose the bar read.
        env.registerFunction(FunctionDef.createBuiltIn("iMA", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(0);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int maPeriod = args[2].toInt();
            int maShift = args[3].toInt();
            int maMethod = args[4].toInt();
            int appliedPrice = args[5].toInt();
            int shift = args[6].toInt();

            // Создаём индикатор и читаем одно значение из его буфера
            int handle = host.createIndicator("MA", symbol, period,
                    new Object[]{maPeriod, maShift, maMethod, appliedPrice});
            double[] buffer = new double[1];
            // readBarBuffer receives the handle, buffer index 0, the bar shift, a count of 1
            // matching the one-slot array, and the destination.
            host.readBarBuffer(handle, 0, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("iRSI", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            // Without a host the result is 50 rather than 0, the middle of the RSI's 0 to 100
            // scale; iStochastic does the same. The five arguments are symbol, timeframe, RSI
            // period, applied price and shift.
            if (host == null) return BslValue.ofDouble(50);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int rsiPeriod = args[2].toInt();
            int appliedPrice = args[3].toInt();
            int shift = args[4].toInt();

            int handle = host.createIndicator("RSI", symbol, period,
                    new Object[]{rsiPeriod, appliedPrice});
            double[] buffer = new double[1];
            host.readBarBuffer(handle, 0, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        // Needs eight arguments. The fast, slow and signal lengths and the applied price form the
        // parameter array in that order. mode is the buffer index, MODE_MAIN 0 or MODE_SIGNAL 1,
        // read at the given shift.
        env.registerFunction(FunctionDef.createBuiltIn("iMACD", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(0);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int fastEMA = args[2].toInt();
            int slowEMA = args[3].toInt();
            int signalSMA = args[4].toInt();
            int appliedPrice = args[5].toInt();
            int mode = args[6].toInt();
            int shift = args[7].toInt();

            int handle = host.createIndicator("MACD", symbol, period,
                    new Object[]{fastEMA, slowEMA, signalSMA, appliedPrice});
            double[] buffer = new double[1];
            host.readBarBuffer(handle, mode, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        // Needs nine arguments. K period, D period, slowing, method and price field form the
        // parameter array in that order, and mode picks the buffer to read.
        env.registerFunction(FunctionDef.createBuiltIn("iStochastic", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(50);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int kPeriod = args[2].toInt();
            int dPeriod = args[3].toInt();
            int slowing = args[4].toInt();
            int method = args[5].toInt();
            int priceField = args[6].toInt();
            int mode = args[7].toInt();
            int shift = args[8].toInt();

            int handle = host.createIndicator("Stochastic", symbol, period,
                    new Object[]{kPeriod, dPeriod, slowing, method, priceField});
            double[] buffer = new double[1];
            host.readBarBuffer(handle, mode, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        // Needs eight arguments. deviation is the only parameter read as a double, so the array
        // holds a boxed Double among boxed Integers. mode is the buffer index, with MODE_UPPER 1
        // and MODE_LOWER 2.
        env.registerFunction(FunctionDef.createBuiltIn("iBands", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(0);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int bandsPeriod = args[2].toInt();
            double deviation = args[3].toDouble();
            int bandsShift = args[4].toInt();
            int appliedPrice = args[5].toInt();
            int mode = args[6].toInt();
            int shift = args[7].toInt();

            int handle = host.createIndicator("Bands", symbol, period,
                    new Object[]{bandsPeriod, deviation, bandsShift, appliedPrice});
            double[] buffer = new double[1];
            host.readBarBuffer(handle, mode, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        // Needs four arguments. The ATR period is the only element of the parameter array, and
        // buffer 0 is read.
        env.registerFunction(FunctionDef.createBuiltIn("iATR", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(0);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int atrPeriod = args[2].toInt();
            int shift = args[3].toInt();

            int handle = host.createIndicator("ATR", symbol, period,
                    new Object[]{atrPeriod});
            double[] buffer = new double[1];
            host.readBarBuffer(handle, 0, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        // Needs five arguments. The CCI period and applied price form the parameter array, and
        // buffer 0 is read at the given shift.
        env.registerFunction(FunctionDef.createBuiltIn("iCCI", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(0);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int cciPeriod = args[2].toInt();
            int appliedPrice = args[3].toInt();
            int shift = args[4].toInt();

            int handle = host.createIndicator("CCI", symbol, period,
                    new Object[]{cciPeriod, appliedPrice});
            double[] buffer = new double[1];
            host.readBarBuffer(handle, 0, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));

        // Needs six arguments: symbol, timeframe, ADX period, applied price, mode and shift.
        env.registerFunction(FunctionDef.createBuiltIn("iADX", "double", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host == null) return BslValue.ofDouble(0);

            String symbol = args[0].toStr();
            int period = args[1].toInt();
            int adxPeriod = args[2].toInt();
            int appliedPrice = args[3].toInt();
            int mode = args[4].toInt();
            int shift = args[5].toInt();

            int handle = host.createIndicator("ADX", symbol, period,
                    new Object[]{adxPeriod, appliedPrice});
            double[] buffer = new double[1];
            // mode doubles as the buffer index: MODE_MAIN 0 is ADX, 1 is +DI and 2 is -DI.
            host.readBarBuffer(handle, mode, shift, 1, buffer);
            return BslValue.ofDouble(buffer[0]);
        }));
    }

    /**
     * Output built-ins build their text and hand it to the host, with a fallback to standard
     * output for Print and Alert. Later sections add further MQL functions; several return fixed
     * values without reading their arguments or the host.
     */
    private static void registerMisc(Environment env) {
        // Вывод
        env.registerFunction(FunctionDef.createBuiltIn("Print", "void", (args, ctx) -> {
            // Arguments are converted with toStr and joined by single spaces, so Print("a", "b")
            // gives "a b". With a host the text goes to logMessage unprefixed; otherwise it is
            // printed with a [BSL] prefix.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(" ");
                sb.append(args[i].toStr());
            }
            Environment.TradingHost host = ctx.getTradingContext();
            if (host != null) {
                host.logMessage(sb.toString());
            } else {
                System.out.println("[BSL] " + sb.toString());
            }
            return BslValue.voidValue();
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Alert", "void", (args, ctx) -> {
            // Joins text the same way as Print, then sends it to showAlert, or prints it with an
            // [ALERT] prefix when there is no host.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(" ");
                sb.append(args[i].toStr());
            }
            Environment.TradingHost host = ctx.getTradingContext();
            if (host != null) {
                host.showAlert(sb.toString());
            } else {
                System.out.println("[ALERT] " + sb.toString());
            }
            return BslValue.voidValue();
        }));

        env.registerFunction(FunctionDef.createBuiltIn("Comment", "void", (args, ctx) -> {
            // Joins arguments with newlines, so each argument becomes its own line of the comment.
            // Without a host nothing is shown or printed.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append("\n");
                sb.append(args[i].toStr());
            }
            Environment.TradingHost host = ctx.getTradingContext();
            if (host != null) {
                host.setComment(sb.toString());
            }
            return BslValue.voidValue();
        }));

        // Ошибки
        env.registerFunction(FunctionDef.createBuiltIn("GetLastError", "int", (args, ctx) -> {
            // Error state lives in the host. Without one, GetLastError returns 0, equal to
            // ERR_NO_ERROR, and ResetLastError does nothing.
            Environment.TradingHost host = ctx.getTradingContext();
            return BslValue.ofInt(host != null ? host.getLastError() : 0);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ResetLastError", "void", (args, ctx) -> {
            Environment.TradingHost host = ctx.getTradingContext();
            if (host != null) host.resetLastError();
            return BslValue.voidValue();
        }));

        // Время
        env.registerFunction(FunctionDef.createBuiltIn("Sleep", "void", (args, ctx) -> {
            // Blocks the interpreter thread for the given number of milliseconds. An interrupt
            // ends the wait early. Throwing InterruptedException clears the thread's interrupt
            // flag, so the catch sets it again; IsStopped reads that flag, so it returns true
            // after an interrupted Sleep.
            try {
                Thread.sleep(args[0].toLong());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return BslValue.voidValue();
        }));

        // Returns wall-clock epoch milliseconds, not time since start-up. The difference between
        // two calls gives elapsed time, but it jumps if the system clock is changed between them.
        env.registerFunction(FunctionDef.createBuiltIn("GetTickCount", "uint", (args, ctx) ->
                BslValue.ofLong(System.currentTimeMillis())));

        // Информация о терминале
        env.registerFunction(FunctionDef.createBuiltIn("IsStopped", "bool", (args, ctx) ->
                BslValue.ofBool(Thread.currentThread().isInterrupted())));

        // These terminal-state queries return fixed values and read neither their arguments nor
        // the host.
        env.registerFunction(FunctionDef.createBuiltIn("IsTradeAllowed", "bool", (args, ctx) ->
                BslValue.ofBool(true)));

        env.registerFunction(FunctionDef.createBuiltIn("IsConnected", "bool", (args, ctx) ->
                BslValue.ofBool(true)));

        env.registerFunction(FunctionDef.createBuiltIn("IsTesting", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        env.registerFunction(FunctionDef.createBuiltIn("IsOptimization", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        env.registerFunction(FunctionDef.createBuiltIn("IsVisualMode", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        env.registerFunction(FunctionDef.createBuiltIn("UninitializeReason", "int", (args, ctx) ->
                BslValue.ofInt(0)));

        // TerminalInfo* (заглушки)
        env.registerFunction(FunctionDef.createBuiltIn("TerminalInfoInteger", "long", (args, ctx) ->
                BslValue.ofLong(0)));

        env.registerFunction(FunctionDef.createBuiltIn("TerminalInfoDouble", "double", (args, ctx) ->
                BslValue.ofDouble(0)));

        env.registerFunction(FunctionDef.createBuiltIn("TerminalInfoString", "string", (args, ctx) ->
                BslValue.ofString("")));

        // ============================================================
        // 1. Математические функции
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("MathIsValidNumber", "bool", (args, ctx) -> {
            // A missing argument counts as invalid. Otherwise only NaN and the two infinities
            // fail, so MathLog(0), which is negative infinity, and MathSqrt(-1), which is NaN,
            // both give false.
            if (args.length < 1) return BslValue.ofBool(false);
            double v = args[0].toDouble();
            return BslValue.ofBool(!Double.isNaN(v) && !Double.isInfinite(v));
        }));

        // This and the math built-ins below return 0 when called with too few arguments instead of
        // reading missing slots. An argument outside -1 to 1 gives NaN from Math.asin, and from
        // Math.acos in MathArccos.
        env.registerFunction(FunctionDef.createBuiltIn("MathArcsin", "double", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofDouble(0.0);
            return BslValue.ofDouble(Math.asin(args[0].toDouble()));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("MathArccos", "double", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofDouble(0.0);
            return BslValue.ofDouble(Math.acos(args[0].toDouble()));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("MathArctan", "double", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofDouble(0.0);
            return BslValue.ofDouble(Math.atan(args[0].toDouble()));
        }));

        // Takes y first and x second, as Math.atan2 does, and returns an angle in radians between
        // -π and π. For example, (1, -1) gives about 2.356.
        env.registerFunction(FunctionDef.createBuiltIn("MathAtan2", "double", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofDouble(0.0);
            return BslValue.ofDouble(Math.atan2(args[0].toDouble(), args[1].toDouble()));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("MathTrunc", "double", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofDouble(0.0);
            double v = args[0].toDouble();
            // Rounds toward zero by taking ceil for negatives and floor otherwise: -2.7 gives -2.0
            // and 2.7 gives 2.0.
            return BslValue.ofDouble(v < 0 ? Math.ceil(v) : Math.floor(v));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("MathMod", "double", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofDouble(0.0);
            // Java's floating remainder keeps the sign of the dividend: -7 mod 3 is -1 and 7 mod
            // -3 is 1. A zero divisor gives NaN.
            return BslValue.ofDouble(args[0].toDouble() % args[1].toDouble());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("MathSign", "int", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofInt(0);
            double v = args[0].toDouble();
            // NaN fails both comparisons and maps to 0, as does negative zero.
            return BslValue.ofInt(v > 0 ? 1 : (v < 0 ? -1 : 0));
        }));

        // ============================================================
        // 2. Функции работы со строками
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("StringCompare", "int", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofInt(0);
            String a = args[0].toStr();
            String b = args[1].toStr();
            // The comparison ignores case unless a third argument converts to true, so a missing
            // flag means case-insensitive. The raw compareTo difference is reduced to -1, 0 or 1.
            // ("a", "B") gives -1 without the flag, but 1 with it, because char 'a' is above 'B'.
            boolean caseSensitive = args.length > 2 && args[2].toBool();
            int result = caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
            return BslValue.ofInt(result < 0 ? -1 : (result > 0 ? 1 : 0));
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringCopy", "string", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofString("");
            return BslValue.ofString(args[0].toStr());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringFill", "string", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofString("");
            // The first argument is a character code, narrowed to a 16-bit char, and the second is
            // the repeat count. A negative count, or too few arguments, gives an empty string.
            char ch = (char) args[0].toLong();
            int len = (int) args[1].toLong();
            if (len < 0) len = 0;
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++) sb.append(ch);
            return BslValue.ofString(sb.toString());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringIsNullOrEmpty", "bool", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofBool(true);
            String s = args[0].toStr();
            // A missing argument counts as empty, and the null check also covers toStr returning
            // null.
            return BslValue.ofBool(s == null || s.isEmpty());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringBufferLen", "int", (args, ctx) -> {
            if (args.length < 1) return BslValue.ofInt(0);
            // Counts the same way as StringLen, but returns 0 when the argument is missing.
            return BslValue.ofInt(args[0].toStr().length());
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringFree", "void", (args, ctx) -> {
            // В Java нет аналога — no-op
            return BslValue.voidValue();
        }));

        env.registerFunction(FunctionDef.createBuiltIn("StringChar", "int", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofInt(0);
            String s = args[0].toStr();
            // Returns the UTF-16 code unit at the index as an int. An index outside the string, or
            // too few arguments, gives 0, so a real U+0000 and a bad index look alike.
            int index = (int) args[1].toLong();
            if (index >= 0 && index < s.length()) {
                return BslValue.ofInt((int) s.charAt(index));
            }
            return BslValue.ofInt(0);
        }));

        // ============================================================
        // 3. Дополнительные функции для массивов
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("ArrayPrint", "void", (args, ctx) -> {
            if (args.length < 1) return BslValue.voidValue();
            BslValue arg = args[0];
            // A non-array argument prints nothing. Output goes to standard output even when a host
            // exists, unlike Print, and elements are joined by a comma and space inside brackets,
            // as in [1, 2, 3].
            if (arg.isArray()) {
                StringBuilder sb = new StringBuilder("[");
                BslValue[] arr = arg.toArray();
                for (int i = 0; i < arr.length; i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(arr[i].toStr());
                }
                sb.append("]");
                System.out.println("📊 ArrayPrint: " + sb.toString());
            }
            return BslValue.voidValue();
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ArrayFree", "void", (args, ctx) -> {
            // В Java нет аналога — no-op
            return BslValue.voidValue();
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ArrayGetAsSeries", "bool", (args, ctx) -> {
            return BslValue.ofBool(false);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ArraySwap", "bool", (args, ctx) -> {
            if (args.length < 2) return BslValue.ofBool(false);
            // Заглушка: массивы не меняются, возвращаем true
            return BslValue.ofBool(true);
        }));

        // ============================================================
        // 4. Функции для работы с временем
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("TimeTradeServer", "datetime", (args, ctx) ->
                BslValue.ofLong(System.currentTimeMillis() / 1000)));

        env.registerFunction(FunctionDef.createBuiltIn("MakeTime", "datetime", (args, ctx) -> {
            // Takes year, month from 1 to 12, day, hour, minute and second. With fewer than six
            // arguments it returns the current time in epoch seconds instead.
            if (args.length < 6) return BslValue.ofLong(System.currentTimeMillis() / 1000);
            try {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Calendar is lenient by default, so out-of-range fields roll over instead of
                // failing. Month 13 of one year becomes January of the next, and day 0 becomes the
                // last day of the previous month.
                cal.set((int) args[0].toLong(),       // year
                        (int) args[1].toLong() - 1,    // month (0-based)
                        (int) args[2].toLong(),         // day
                        (int) args[3].toLong(),         // hour
                        (int) args[4].toLong(),         // minute
                        (int) args[5].toLong());        // second
                // getInstance starts from the current instant, so its milliseconds must be
                // cleared. For times before the epoch, leftover milliseconds would shift the
                // result by a second, since integer division truncates toward zero: -10000 ms plus
                // 300 ms divides to -9 instead of -10.
                cal.set(Calendar.MILLISECOND, 0);
                return BslValue.ofLong(cal.getTimeInMillis() / 1000);
            } catch (Exception e) {
                // Any failure yields 0, the epoch itself.
                return BslValue.ofLong(0);
            }
        }));

        // ============================================================
        // 5. Прочие функции
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("SetUserError", "void", (args, ctx) -> {
            return BslValue.voidValue();
        }));

        env.registerFunction(FunctionDef.createBuiltIn("IsStopped", "bool", (args, ctx) ->
                BslValue.ofBool(Thread.currentThread().isInterrupted())));

        env.registerFunction(FunctionDef.createBuiltIn("CheckPointer", "int", (args, ctx) -> {
            return BslValue.ofInt(1);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ZeroMemory", "void", (args, ctx) -> {
            return BslValue.voidValue();
        }));

        // ============================================================
        // 6. Дополнительные массивы
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("ArrayInsert", "bool", (args, ctx) -> {
            // Заглушка: вставка не поддерживается
            return BslValue.ofBool(false);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("ArrayRemove", "bool", (args, ctx) -> {
            // Заглушка: удаление не поддерживается
            return BslValue.ofBool(false);
        }));

        // ============================================================
        // 7. Функции тестера (заглушки)
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("TesterStatistics", "double", (args, ctx) ->
                BslValue.ofDouble(0.0)));

        env.registerFunction(FunctionDef.createBuiltIn("TesterStop", "void", (args, ctx) ->
                BslValue.voidValue()));

        env.registerFunction(FunctionDef.createBuiltIn("TesterHideIndicators", "void", (args, ctx) ->
                BslValue.voidValue()));

        env.registerFunction(FunctionDef.createBuiltIn("TesterDeposit", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        env.registerFunction(FunctionDef.createBuiltIn("TesterWithdrawal", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        // ============================================================
        // 8. Ресурсы
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("ResourceCreate", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        env.registerFunction(FunctionDef.createBuiltIn("ResourceFree", "void", (args, ctx) ->
                BslValue.voidValue()));

        env.registerFunction(FunctionDef.createBuiltIn("ResourceSave", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        env.registerFunction(FunctionDef.createBuiltIn("ResourceReadImage", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        // ============================================================
        // 9. Сеть
        // ============================================================

        env.registerFunction(FunctionDef.createBuiltIn("WebRequest", "int", (args, ctx) -> {
            // Не поддерживается — всегда -1
            return BslValue.ofInt(-1);
        }));

        env.registerFunction(FunctionDef.createBuiltIn("SendFTP", "bool", (args, ctx) ->
                BslValue.ofBool(false)));

        // ============================================================
        // 10. Дополнительные time функции
        // ============================================================

        // TimeToStruct — заполняет глобальные переменные mdt_* временем
        env.registerFunction(FunctionDef.createBuiltIn("TimeToStruct", "bool", (args, ctx) -> {
            // Writes eight mdt_* globals through ctx.declareGlobal rather than filling an
            // argument, and StructToTime reads them back. The argument is epoch seconds read in
            // UTC, so 3600 gives mdt_hour 1 with mdt_min and mdt_sec 0. With no argument the
            // result is false and no globals are written.
            if (args.length < 1) return BslValue.ofBool(false);
            long seconds = args[0].toLong();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(seconds * 1000);

            // Заполняем глобальные переменные mdt_year, mdt_mon, mdt_day, mdt_hour, mdt_min, mdt_sec
            ctx.declareGlobal("mdt_year", "int", BslValue.ofInt(cal.get(Calendar.YEAR)));
            // Calendar months are 0-based, so adding 1 makes mdt_mon run from 1 to 12, the form
            // MakeTime and StructToTime expect.
            ctx.declareGlobal("mdt_mon", "int", BslValue.ofInt(cal.get(Calendar.MONTH) + 1));
            ctx.declareGlobal("mdt_day", "int", BslValue.ofInt(cal.get(Calendar.DAY_OF_MONTH)));
            ctx.declareGlobal("mdt_hour", "int", BslValue.ofInt(cal.get(Calendar.HOUR_OF_DAY)));
            ctx.declareGlobal("mdt_min", "int", BslValue.ofInt(cal.get(Calendar.MINUTE)));
            ctx.declareGlobal("mdt_sec", "int", BslValue.ofInt(cal.get(Calendar.SECOND)));
            // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting 1 gives Sunday 0, the same
            // numbering as TimeDayOfWeek.
            ctx.declareGlobal("mdt_day_of_week", "int", BslValue.ofInt(cal.get(Calendar.DAY_OF_WEEK) - 1));
            ctx.declareGlobal("mdt_day_of_year", "int", BslValue.ofInt(cal.get(Calendar.DAY_OF_YEAR)));
            return BslValue.ofBool(true);
        }));

        // StructToTime — читает из глобальных переменных и возвращает datetime
        env.registerFunction(FunctionDef.createBuiltIn("StructToTime", "datetime", (args, ctx) -> {
            try {
                // Reads mdt_year through mdt_sec by name, so TimeToStruct or the script must set
                // them first; mdt_day_of_week and mdt_day_of_year are not read. Any exception
                // while looking up or converting them, including a null from getVariable, gives 0.
                // Fields roll over as in MakeTime, so an mdt_day past the month end moves into the
                // next month.
                int year = (int) ctx.getVariable("mdt_year").toLong();
                int month = (int) ctx.getVariable("mdt_mon").toLong();
                int day = (int) ctx.getVariable("mdt_day").toLong();
                int hour = (int) ctx.getVariable("mdt_hour").toLong();
                int min = (int) ctx.getVariable("mdt_min").toLong();
                int sec = (int) ctx.getVariable("mdt_sec").toLong();
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Subtracting 1 turns the 1-based mdt_mon back into Calendar's 0-based month,
                // undoing the +1 in TimeToStruct. A TimeToStruct then StructToTime round trip
                // therefore returns the original seconds.
                cal.set(year, month - 1, day, hour, min, sec);
                cal.set(Calendar.MILLISECOND, 0);
                return BslValue.ofLong(cal.getTimeInMillis() / 1000);
            } catch (Exception e) {
                return BslValue.ofLong(0);
            }
        }));

        // ArrayReverse — разворачивает массив
        env.registerFunction(FunctionDef.createBuiltIn("ArrayReverse", "bool", (args, ctx) -> {
            // Swaps pairs from both ends toward the middle of the array from toArray, so for an
            // odd length the middle element stays put: [1, 2, 3] becomes [3, 2, 1] after one swap.
            // A missing or non-array argument gives false. An empty or one-element array gives
            // true without the loop running.
            if (args.length < 1) return BslValue.ofBool(false);
            BslValue arg = args[0];
            if (!arg.isArray()) return BslValue.ofBool(false);
            BslValue[] arr = arg.toArray();
            int left = 0, right = arr.length - 1;
            while (left < right) {
                BslValue temp = arr[left];
                arr[left] = arr[right];
                arr[right] = temp;
                left++;
                right--;
            }
            return BslValue.ofBool(true);
        }));
    }
}
