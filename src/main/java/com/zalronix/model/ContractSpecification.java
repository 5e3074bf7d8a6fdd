/*
 * Carries a symbol's contract terms to the Specification window as plain fields with get/set pairs
 * and no logic. Nothing is checked or converted. Numbers start at 0 and text at null until set,
 * and every setter stores exactly what it receives.
 */
package com.zalronix.model;

/**
 * Contract specification of a symbol as the Specification window lists it: spread, digits,
 * stop level, contract size, margin and swap terms, volume limits and the quote and trade
 * sessions of each weekday.
 */
public class ContractSpecification {

    /**
     * The spread is kept as text, so it is shown as given and must be parsed before any
     * arithmetic.
     */
    private String spreads;
    /**
     * Both ints default to 0, so a stopsLevel of 0 cannot be told apart from one never set.
     * Neither setter checks the range, so a negative value is stored as given.
     */
    private int digits;
    private int stopsLevel;
    /**
     * contractSize defaults to 0.0, the same value an unset field shows.
     */
    private double contractSize;
    /**
     * The margin currency and the two calculation modes are free text that nothing in this class
     * compares or interprets.
     */
    private String marginCurrency;
    private String profitCalculationMode;
    private String marginCalculationMode;
    /**
     * Both are plain doubles stored without scaling or a range check.
     */
    private double marginHedge;
    private double marginPercentage;
    /**
     * Trade, execution and GTC mode are text labels kept exactly as set.
     */
    private String trade;
    private String execution;
    private String gtcMode;
    /**
     * The three volume limits are independent. No setter checks that minimal is not above maximal
     * or that the step is positive, so an inverted pair is stored just like a valid one.
     */
    private double minimalVolume;
    private double maximalVolume;
    private double volumeStep;
    /**
     * The swap type is text. The long and short swaps are doubles that may be negative.
     */
    private String swapType;
    private double swapLong;
    private double swapShort;
    /**
     * The triple-swap day is text, not a DayOfWeek, so nothing here checks it names a real day.
     */
    private String threeDaysSwap;
    /**
     * There are fourteen session fields, a quotes string and a trade string for each day from
     * Sunday through Saturday. Each is opaque text, and a field never set reads as null.
     */
    private String sundayQuotes;
    private String sundayTrade;
    private String mondayQuotes;
    private String mondayTrade;
    private String tuesdayQuotes;
    private String tuesdayTrade;
    private String wednesdayQuotes;
    private String wednesdayTrade;
    private String thursdayQuotes;
    private String thursdayTrade;
    private String fridayQuotes;
    private String fridayTrade;
    private String saturdayQuotes;
    private String saturdayTrade;

    /**
     * The accessors come in get/set pairs, in field order. None derives or caches anything, so a
     * get after a set returns the same value.
     */
    public String getSpreads() { return spreads; }
    public void setSpreads(String spreads) { this.spreads = spreads; }

    public int getDigits() { return digits; }
    public void setDigits(int digits) { this.digits = digits; }

    public int getStopsLevel() { return stopsLevel; }
    public void setStopsLevel(int stopsLevel) { this.stopsLevel = stopsLevel; }

    public double getContractSize() { return contractSize; }
    public void setContractSize(double contractSize) { this.contractSize = contractSize; }

    public String getMarginCurrency() { return marginCurrency; }
    public void setMarginCurrency(String marginCurrency) { this.marginCurrency = marginCurrency; }

    public String getProfitCalculationMode() { return profitCalculationMode; }
    public void setProfitCalculationMode(String profitCalculationMode) { this.profitCalculationMode = profitCalculationMode; }

    public String getMarginCalculationMode() { return marginCalculationMode; }
    public void setMarginCalculationMode(String marginCalculationMode) { this.marginCalculationMode = marginCalculationMode; }

    public double getMarginHedge() { return marginHedge; }
    public void setMarginHedge(double marginHedge) { this.marginHedge = marginHedge; }

    public double getMarginPercentage() { return marginPercentage; }
    public void setMarginPercentage(double marginPercentage) { this.marginPercentage = marginPercentage; }

    public String getTrade() { return trade; }
    public void setTrade(String trade) { this.trade = trade; }

    public String getExecution() { return execution; }
    public void setExecution(String execution) { this.execution = execution; }

    public String getGtcMode() { return gtcMode; }
    public void setGtcMode(String gtcMode) { this.gtcMode = gtcMode; }

    public double getMinimalVolume() { return minimalVolume; }
    public void setMinimalVolume(double minimalVolume) { this.minimalVolume = minimalVolume; }

    public double getMaximalVolume() { return maximalVolume; }
    public void setMaximalVolume(double maximalVolume) { this.maximalVolume = maximalVolume; }

    public double getVolumeStep() { return volumeStep; }
    public void setVolumeStep(double volumeStep) { this.volumeStep = volumeStep; }

    public String getSwapType() { return swapType; }
    public void setSwapType(String swapType) { this.swapType = swapType; }

    public double getSwapLong() { return swapLong; }
    public void setSwapLong(double swapLong) { this.swapLong = swapLong; }

    public double getSwapShort() { return swapShort; }
    public void setSwapShort(double swapShort) { this.swapShort = swapShort; }

    public String getThreeDaysSwap() { return threeDaysSwap; }
    public void setThreeDaysSwap(String threeDaysSwap) { this.threeDaysSwap = threeDaysSwap; }

    /**
     * No method picks a day's session by DayOfWeek; callers use the named getter for each day.
     */
    public String getSundayQuotes() { return sundayQuotes; }
    public void setSundayQuotes(String sundayQuotes) { this.sundayQuotes = sundayQuotes; }

    public String getSundayTrade() { return sundayTrade; }
    public void setSundayTrade(String sundayTrade) { this.sundayTrade = sundayTrade; }

    public String getMondayQuotes() { return mondayQuotes; }
    public void setMondayQuotes(String mondayQuotes) { this.mondayQuotes = mondayQuotes; }

    public String getMondayTrade() { return mondayTrade; }
    public void setMondayTrade(String mondayTrade) { this.mondayTrade = mondayTrade; }

    public String getTuesdayQuotes() { return tuesdayQuotes; }
    public void setTuesdayQuotes(String tuesdayQuotes) { this.tuesdayQuotes = tuesdayQuotes; }

    public String getTuesdayTrade() { return tuesdayTrade; }
    public void setTuesdayTrade(String tuesdayTrade) { this.tuesdayTrade = tuesdayTrade; }

    public String getWednesdayQuotes() { return wednesdayQuotes; }
    public void setWednesdayQuotes(String wednesdayQuotes) { this.wednesdayQuotes = wednesdayQuotes; }

    public String getWednesdayTrade() { return wednesdayTrade; }
    public void setWednesdayTrade(String wednesdayTrade) { this.wednesdayTrade = wednesdayTrade; }

    public String getThursdayQuotes() { return thursdayQuotes; }
    public void setThursdayQuotes(String thursdayQuotes) { this.thursdayQuotes = thursdayQuotes; }

    public String getThursdayTrade() { return thursdayTrade; }
    public void setThursdayTrade(String thursdayTrade) { this.thursdayTrade = thursdayTrade; }

    public String getFridayQuotes() { return fridayQuotes; }
    public void setFridayQuotes(String fridayQuotes) { this.fridayQuotes = fridayQuotes; }

    public String getFridayTrade() { return fridayTrade; }
    public void setFridayTrade(String fridayTrade) { this.fridayTrade = fridayTrade; }

    public String getSaturdayQuotes() { return saturdayQuotes; }
    public void setSaturdayQuotes(String saturdayQuotes) { this.saturdayQuotes = saturdayQuotes; }

    public String getSaturdayTrade() { return saturdayTrade; }
    public void setSaturdayTrade(String saturdayTrade) { this.saturdayTrade = saturdayTrade; }
}
