/*
 * Keeps the account's wizard choices, which are fixed when the object is built, next to an account
 * number and money fields that callers fill in later through setters. No method here reads or
 * combines another field's value.
 */
package com.zalronix.model;

/**
 * Trading account choices of the open-account wizard (type, leverage, currency, platform,
 * newsletters) and, once the account exists, its number and money figures.
 */
public class TradingAccountDetails {

    private final String accountType;
    private final String leverage;
    private final String currency;
    private final String tradingPlatform;
    private final boolean newsletters;

    /**
     * Stays null until setAccountNumber is called; nothing in this class assigns it otherwise.
     */
    private String accountNumber;
    /**
     * Balance, equity and credit all start at 0.0 and are plain stored values, so none of them is
     * derived from the others here.
     */
    private double balance;
    private double equity;
    private double credit;

    /**
     * Each argument is stored as given, with no null or format check, and cannot be changed
     * afterwards.
     */
    public TradingAccountDetails(String accountType, String leverage, String currency,
                                 String tradingPlatform, boolean newsletters) {
        this.accountType = accountType;
        this.leverage = leverage;
        this.currency = currency;
        this.tradingPlatform = tradingPlatform;
        this.newsletters = newsletters;
    }

    public String getAccountType() { return accountType; }
    public String getLeverage() { return leverage; }
    public String getCurrency() { return currency; }
    public String getTradingPlatform() { return tradingPlatform; }
    public boolean isNewsletters() { return newsletters; }

    public String getAccountNumber() { return accountNumber; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }

    public double getEquity() { return equity; }
    public void setEquity(double equity) { this.equity = equity; }

    public double getCredit() { return credit; }
    public void setCredit(double credit) { this.credit = credit; }
}
