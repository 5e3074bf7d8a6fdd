package com.zalronix.bsl.runtime;

/**
 * The environment a BSL robot runs in: the market, account and order functions its program
 * calls reach the terminal through a {@link TradingContext} (live: BSLTradingBridge; tester:
 * BacktestTradingBridge).
 */
public class BSLEnvironment {

    /**
     * Trading side of a running robot. Shifts count bars back from the newest (0 = newest);
     * times are epoch seconds.
     */
    public interface TradingContext {
        // Market info
        String getSymbol();
        int getPeriod();
        double getAsk();
        double getBid();
        double getPoint();
        int getDigits();

        // Price series
        double getOpen(int shift);
        double getHigh(int shift);
        double getLow(int shift);
        double getClose(int shift);
        long getVolume(int shift);
        long getTime(int shift);
        int getBars();

        // Account info
        double getAccountBalance();
        double getAccountEquity();
        double getAccountFreeMargin();
        String getAccountCurrency();
        long getAccountNumber();

        // Trading
        long orderSend(String symbol, int cmd, double volume, double price,
                       int slippage, double sl, double tp, String comment);
        long orderSend(String symbol, int cmd, double volume, double price,
                       int slippage, double sl, double tp, String comment, int magic);
        boolean orderClose(long ticket, double lots, double price, int slippage);
        boolean orderModify(long ticket, double price, double sl, double tp);
        boolean orderDelete(long ticket);
        boolean orderSelect(int index, int select, int pool);
        int ordersTotal();
        int ordersHistoryTotal();
        long orderTicket();
        String orderSymbol();
        int orderType();
        double orderLots();
        double orderOpenPrice();
        double orderClosePrice();
        double orderStopLoss();
        double orderTakeProfit();
        double orderProfit();
        long orderOpenTime();
        long orderCloseTime();
        String orderComment();
        int orderMagicNumber();

        // Indicators
        int createIndicatorHandle(String indicator, String symbol, int period, Object[] params);
        boolean copyBuffer(int handle, int buffer, int start, int count, double[] result);

        // Output
        void print(String message);
        void alert(String message);
        void comment(String text);

        // Errors
        int getLastError();
        void resetLastError();

        // Chart objects
        boolean objectCreate(String name, int type, int subwindow, long time1, double price1);
        boolean objectDelete(String name);
        boolean objectSet(String name, int property, double value);
        double objectGet(String name, int property);
    }
}
