/*
 * Declares, without implementing it, the contract that code uses to reach a chart's host. It
 * covers instrument properties (symbol, timeframe, point, digits, bid, ask, spread) and per-bar
 * open, high, low, close, volume and time read by an int index. It also covers bar lookups by
 * timestamp or by lowest and highest value over a count from a start. Further methods act on
 * orders and symbols, set volume, order levels and labels, write messages and read the last error.
 * Call order, such as whether refresh must come before reads, is left to the implementing class.
 */
package com.zalronix.bsl.util;

import java.time.LocalDateTime;

/**
 * Access to chart series data and related operations.
 */
public interface ChartData {

    String getSymbol();

    int getTimeframe();

    double getPoint();

    int getDigits();

    double getBid();

    double getAsk();

    double getSpread();

    int getBarsCount();

    double getOpen(int index);

    double getHigh(int index);

    double getLow(int index);

    double getClose(int index);

    long getTickVolume(int index);

    long getBarTime(int index);

    LocalDateTime getBarDateTime(int index);

    int findBarIndex(long timestamp, boolean exact);

    int lowestIndex(int seriesType, int count, int start);

    int highestIndex(int seriesType, int count, int start);

    boolean placeOrder(String symbol, int orderType, int window, long firstTime, double firstPrice, long secondTime, double secondPrice);

    boolean selectSymbol(String symbol);

    int symbolIndex(String symbol);

    boolean closeOrder(String symbol, int orderType, long volume);

    boolean setStopLevel(String symbol, int orderType, double stopLoss);

    boolean setOrderComment(String symbol, int ticket, String comment);

    double getOrderPrice(String symbol, int shift);

    String getOrderText(String symbol, int field);

    boolean sendSignal(String symbol, String direction, int volume, String entryPrice, int stopLoss);

    int getOrdersTotal();

    String getOrderSymbol(int index);

    int getOrderCountBySymbol(String symbol);

    void refresh();

    void logMessage(String message);

    long getLastTickTime();

    void setVolume(int seriesType, int candleIndex, double value);

    double getOrderPriceAt(int seriesType, int shift);

    void setOrderLevels(int seriesType, int candleIndex, int candleTime, int stopLoss, int takeProfit);

    void setLabel(int property, String val);

    String getLastError();

    void writeLog(String fmt);

    void selectOrder(int bslOrderTICKET);
}
