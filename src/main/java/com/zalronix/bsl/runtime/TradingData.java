/*
 * Holds the market, account and settings data that the interpreter reads while a script runs. The
 * constructor seeds fixed account defaults and guesses price precision from the symbol name. Hosts
 * then replace these through setQuote, addBar, setAccountState, setAccountInfo and setSymbolSpec.
 * Bar history is kept in six parallel lists with the newest bar first, capped at 1000 bars. Script
 * inputs, indicator outputs and globals are plain name-to-object maps. Trade permissions come from
 * the optional RobotSettings, with fallbacks when it is null.
 */
package com.zalronix.bsl.runtime;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Trading data context that holds all market and account data
 * needed by the interpreter.
 */
public class TradingData {
    // Symbol info
    private String symbol;
    private double bid;
    private double ask;
    private double high;
    private double low;
    private double point;
    private int digits;
    
    // Symbol specification (for tick value, lot size calculations)
    private double tickValue;      // Value of 1 tick in account currency
    private double tickSize;       // Minimum price change
    private double lotStep;        // Lot step size
    private double minLot;         // Minimum lot size
    private double maxLot;         // Maximum lot size
    
    // Price arrays (indexed by bar, 0 = current)
    private List<Double> closes;
    private List<Double> opens;
    private List<Double> highs;
    private List<Double> lows;
    private List<Long> times;
    private List<Long> volumes;
    
    // Account info
    private double accountBalance;
    private double accountEquity;
    private double accountFreeMargin;
    private double accountMargin;
    private int accountLeverage;
    private String accountCurrency;
    private int accountNumber;
    private String accountName;
    private String accountServer;
    
    // Input parameters from settings
    private Map<String, Object> inputs;
    
    // Output values (for indicators)
    private Map<String, Object> outputs;
    
    // Global variables
    private Map<String, Object> globals;
    
    // Trade settings
    private BSLEngine.RobotSettings settings;
    
    /**
     * The symbol must be non-null and assigned before initSymbolSpec runs, because that method
     * calls contains and equals on it. The maps are LinkedHashMaps, so they keep insertion order.
     */
    public TradingData(String symbol, BSLEngine.RobotSettings settings) {
        this.symbol = symbol;
        this.settings = settings;
        this.closes = new ArrayList<>();
        this.opens = new ArrayList<>();
        this.highs = new ArrayList<>();
        this.lows = new ArrayList<>();
        this.times = new ArrayList<>();
        this.volumes = new ArrayList<>();
        this.accountBalance = 10000.0;
        this.accountEquity = 10000.0;
        this.accountFreeMargin = 10000.0;
        this.accountMargin = 0.0;
        this.accountLeverage = 100;
        this.accountCurrency = "USD";
        this.accountNumber = 123456;
        this.accountName = "Demo Account";
        this.accountServer = "ExampleBroker-Demo";
        this.inputs = new LinkedHashMap<>();
        this.outputs = new LinkedHashMap<>();
        this.globals = new LinkedHashMap<>();
        
        // Initialize default symbol specs based on symbol name
        initSymbolSpec();
    }
    
    /**
     * The checks run in order and the first match wins. "USDJPY" gives 3 digits and point 0.001,
     * "XAUUSD" gives 2 and 0.01, and "EURUSD" falls through to 5 and 0.00001. A symbol holding
     * both "JPY" and "GOLD" takes the JPY branch.
     */
    private void initSymbolSpec() {
        // Default specs based on common forex pairs
        if (symbol.contains("JPY")) {
            digits = 3;
            point = 0.001;
        } else if (symbol.equals("XAUUSD") || symbol.contains("GOLD")) {
            digits = 2;
            point = 0.01;
        } else if (symbol.equals("XAGUSD") || symbol.contains("SILVER")) {
            digits = 3;
            point = 0.001;
        } else {
            digits = 5;
            point = 0.00001;
        }
        
        // Standard lot definitions
        tickValue = 10.0;
        // Tick size starts out equal to whichever point the branch chose. setSymbolSpec can later
        // set the two independently.
        tickSize = point;
        lotStep = 0.01;     // Micro lot
        minLot = 0.01;
        maxLot = 100.0;
    }
    
    // Quote updates
    public void setQuote(double bid, double ask, double high, double low) {
        this.bid = bid;
        this.ask = ask;
        this.high = high;
        this.low = low;
    }
    
    public double getBid() { return bid; }
    public double getAsk() { return ask; }
    public double getHigh() { return high; }
    public double getLow() { return low; }
    public double getPoint() { return point; }
    public int getDigits() { return digits; }
    public String getSymbol() { return symbol; }
    
    // Price series
    public void addBar(double close, double open, double high, double low, long time, long volume) {
        // Inserting at index 0 shifts every older bar up by one, so shift 0 always means the
        // latest bar added. All six lists must be updated together to stay aligned by index.
        closes.add(0, close);  // Insert at beginning (newest first)
        opens.add(0, open);
        highs.add(0, high);
        lows.add(0, low);
        times.add(0, time);
        volumes.add(0, volume);
        
        // Limit history size
        if (closes.size() > 1000) {
            closes.remove(closes.size() - 1);
            opens.remove(opens.size() - 1);
            highs.remove(highs.size() - 1);
            lows.remove(lows.size() - 1);
            times.remove(times.size() - 1);
            volumes.remove(volumes.size() - 1);
        }
    }
    
    public double getClose(int shift) {
        // A negative shift or one at or beyond the stored bar count returns 0. With 10 bars, shift
        // 10 yields 0, which cannot be told apart from a real zero price. The other series getters
        // follow the same rule.
        if (shift >= 0 && shift < closes.size()) {
            return closes.get(shift);
        }
        return 0;
    }
    
    public double getOpen(int shift) {
        if (shift >= 0 && shift < opens.size()) {
            return opens.get(shift);
        }
        return 0;
    }
    
    public double getBarHigh(int shift) {
        if (shift >= 0 && shift < highs.size()) {
            return highs.get(shift);
        }
        return 0;
    }
    
    public double getBarLow(int shift) {
        if (shift >= 0 && shift < lows.size()) {
            return lows.get(shift);
        }
        return 0;
    }
    
    public long getBarTime(int shift) {
        if (shift >= 0 && shift < times.size()) {
            return times.get(shift);
        }
        return 0;
    }
    
    public long getBarVolume(int shift) {
        if (shift >= 0 && shift < volumes.size()) {
            return volumes.get(shift);
        }
        return 0;
    }
    
    public int getBars() {
        return closes.size();
    }
    
    // Account info
    public double getAccountBalance() { return accountBalance; }
    public double getAccountEquity() { return accountEquity; }
    public double getAccountFreeMargin() { return accountFreeMargin; }
    public double getAccountMargin() { return accountMargin; }
    public int getAccountLeverage() { return accountLeverage; }
    public String getAccountCurrency() { return accountCurrency; }
    public int getAccountNumber() { return accountNumber; }
    public String getAccountName() { return accountName; }
    public String getAccountServer() { return accountServer; }
    
    public void setAccountState(double balance, double equity, double freeMargin, double margin) {
        this.accountBalance = balance;
        this.accountEquity = equity;
        this.accountFreeMargin = freeMargin;
        this.accountMargin = margin;
    }
    
    public void setAccountInfo(int number, String name, String server, int leverage, String currency) {
        this.accountNumber = number;
        this.accountName = name;
        this.accountServer = server;
        this.accountLeverage = leverage;
        this.accountCurrency = currency;
    }
    
    // Input parameters
    public void setInputs(Map<String, Object> inputs) {
        // Clears before copying, so passing null empties all inputs. Later changes to the caller's
        // map are not seen here.
        this.inputs.clear();
        if (inputs != null) {
            this.inputs.putAll(inputs);
        }
    }
    
    public Object getInput(String name) {
        return inputs.get(name);
    }
    
    public int getInputInt(String name, int defaultVal) {
        Object val = inputs.get(name);
        if (val instanceof Number) {
            // Number inputs are truncated by intValue, so 2.9 becomes 2. A String such as "2.5"
            // fails parseInt and returns the default, as does a missing or null input.
            return ((Number) val).intValue();
        }
        if (val instanceof String) {
            try { return Integer.parseInt((String) val); } catch (Exception e) {}
        }
        return defaultVal;
    }
    
    public double getInputDouble(String name, double defaultVal) {
        Object val = inputs.get(name);
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        if (val instanceof String) {
            try { return Double.parseDouble((String) val); } catch (Exception e) {}
        }
        return defaultVal;
    }
    
    public boolean getInputBool(String name, boolean defaultVal) {
        Object val = inputs.get(name);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        if (val instanceof String) {
            // Any String other than a case-insensitive "true" yields false rather than the
            // default. A Number input falls through to the default.
            return Boolean.parseBoolean((String) val);
        }
        return defaultVal;
    }
    
    public String getInputString(String name, String defaultVal) {
        Object val = inputs.get(name);
        // Any non-null value is converted with toString, so an Integer 5 yields "5". Only a
        // missing or null entry gives the default.
        return val != null ? val.toString() : defaultVal;
    }
    
    // Output values (for indicator plots)
    public void setOutput(String name, Object value) {
        outputs.put(name, value);
    }
    
    public Object getOutput(String name) {
        return outputs.get(name);
    }
    
    // Global variables
    public void setGlobal(String name, Object value) {
        globals.put(name, value);
    }
    
    public Object getGlobal(String name) {
        return globals.get(name);
    }
    
    public void clearGlobals() {
        globals.clear();
    }
    
    // Settings
    public boolean isLiveTradingAllowed() {
        // When no settings object was supplied, live trading, DLL imports and alerts all report
        // false.
        return settings != null && settings.allowLiveTrading;
    }
    
    public boolean isDllImportsAllowed() {
        return settings != null && settings.allowDllImports;
    }
    
    public boolean isAlertsEnabled() {
        return settings != null && settings.enableAlerts;
    }
    
    public String getPositionMode() {
        return settings != null ? settings.positionMode : "Long & Short";
    }
    
    public boolean allowsLong() {
        String mode = getPositionMode();
        // Matching is exact and case-sensitive. A mode string other than the three known ones
        // disallows both long and short.
        return mode.equals("Long & Short") || mode.equals("Only Long");
    }
    
    public boolean allowsShort() {
        String mode = getPositionMode();
        return mode.equals("Long & Short") || mode.equals("Only Short");
    }
    
    // Symbol specification
    public double getTickValue() { return tickValue; }
    public double getTickSize() { return tickSize; }
    public double getLotStep() { return lotStep; }
    public double getMinLot() { return minLot; }
    public double getMaxLot() { return maxLot; }
    
    /**
     * Replaces every value set by initSymbolSpec, including digits and point, so the guess from
     * the symbol name applies only until the host calls this.
     */
    public void setSymbolSpec(double tickValue, double tickSize, double lotStep, 
                              double minLot, double maxLot, int digits, double point) {
        this.tickValue = tickValue;
        this.tickSize = tickSize;
        this.lotStep = lotStep;
        this.minLot = minLot;
        this.maxLot = maxLot;
        this.digits = digits;
        this.point = point;
    }
    
    // Time functions
    public long getTimeCurrent() {
        // Returns seconds since the Unix epoch, dropping the millisecond remainder.
        return System.currentTimeMillis() / 1000;
    }
    
    public int getTimeYear() {
        // The calendar getters read the clock in the JVM default time zone on every call. Reading
        // year and then month across a boundary can therefore mix two different moments.
        return LocalDateTime.now().getYear();
    }
    
    public int getTimeMonth() {
        return LocalDateTime.now().getMonthValue();
    }
    
    public int getTimeDay() {
        return LocalDateTime.now().getDayOfMonth();
    }
    
    public int getTimeHour() {
        return LocalDateTime.now().getHour();
    }
    
    public int getTimeMinute() {
        return LocalDateTime.now().getMinute();
    }
    
    public int getTimeSeconds() {
        return LocalDateTime.now().getSecond();
    }
    
    public int getTimeDayOfWeek() {
        // Uses ISO numbering, where Monday is 1 and Sunday is 7.
        return LocalDateTime.now().getDayOfWeek().getValue();
    }
}
