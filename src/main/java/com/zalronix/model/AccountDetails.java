package com.zalronix.model;

/**
 * Snapshot of the logged-in trading account: balance, equity, margin figures, leverage and
 * currency, as the account tabs show them.
 */
public class AccountDetails {

    private String accountNumber;
    private double balance;
    private double equity;
    private double margin;
    private double freeMargin;
    private double marginLevel;
    private double profit;
    private String leverage; // as the server sends it, e.g. "1:100"
    private String currency;

    public String getAccountNumber() { return accountNumber; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }

    public double getEquity() { return equity; }
    public void setEquity(double equity) { this.equity = equity; }

    public double getMargin() { return margin; }
    public void setMargin(double margin) { this.margin = margin; }

    public double getFreeMargin() { return freeMargin; }
    public void setFreeMargin(double freeMargin) { this.freeMargin = freeMargin; }

    /** Margin level in percent (equity / margin * 100). */
    public double getMarginLevel() { return marginLevel; }
    public void setMarginLevel(double marginLevel) { this.marginLevel = marginLevel; }

    /** Floating profit of the open positions. */
    public double getProfit() { return profit; }
    public void setProfit(double profit) { this.profit = profit; }

    public String getLeverage() { return leverage; }
    public void setLeverage(String leverage) { this.leverage = leverage; }

    /** The leverage as a number: "1:500" and "500" give 500; a missing or unreadable value gives the default 100. */
    public int getLeverageAsInt() {
        if (leverage == null) return 100;
        String value = leverage.contains(":") ? leverage.substring(leverage.indexOf(':') + 1) : leverage;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
}
