/*
 * Models a pending limit or stop order as JavaFX properties for UI binding. The no-argument
 * constructor assigns a generated id and the current creation time. The four-argument constructor
 * chains to it and then fills in symbol, type, price and volume. The helper predicates work out
 * direction and kind from substrings of the type string, and state from exact matches on the
 * status string. Status starts as PENDING and changes only through setStatus or the exposed
 * property.
 */
package com.zalronix.model;

import java.time.LocalDateTime;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Order model representing pending orders (limit and stop orders)
 */
public class Order {

    // JavaFX Properties for UI binding
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty symbol = new SimpleStringProperty();
    /**
     * Direction and kind share one string. The helpers only test whether it contains BUY, SELL,
     * LIMIT or STOP, so the separator and word order do not matter, but the test is
     * case-sensitive.
     */
    private final StringProperty type = new SimpleStringProperty(); // contains BUY/SELL and LIMIT/STOP
    private final DoubleProperty price = new SimpleDoubleProperty();
    private final DoubleProperty volume = new SimpleDoubleProperty();
    /**
     * Stop loss and take profit read as 0.0 until set; the class gives no meaning of its own to
     * zero.
     */
    private final DoubleProperty stopLoss = new SimpleDoubleProperty();
    private final DoubleProperty takeProfit = new SimpleDoubleProperty();
    private final ObjectProperty<LocalDateTime> creationTime = new SimpleObjectProperty<>();
    /**
     * Stays null unless a caller sets it; nothing here checks expiry.
     */
    private final ObjectProperty<LocalDateTime> expirationTime = new SimpleObjectProperty<>();
    private final StringProperty comment = new SimpleStringProperty();
    /**
     * Must be exactly "PENDING", "TRIGGERED" or "CANCELLED", in upper case, for the matching
     * predicate to return true.
     */
    private final StringProperty status = new SimpleStringProperty("PENDING"); // PENDING, TRIGGERED, CANCELLED
    private final LongProperty magicNumber = new SimpleLongProperty();

    // Constructors
    public Order() {
        // The id and creation time are set only here, so other constructors must call this() to
        // get them.
        this.id.set(generateOrderId());
        this.creationTime.set(LocalDateTime.now());
    }

    public Order(String symbol, String type, double price, double volume) {
        // Chains to the no-argument constructor so this order also gets an id and a creation time
        // before its fields are filled in.
        this();
        this.symbol.set(symbol);
        this.type.set(type);
        this.price.set(price);
        this.volume.set(volume);
    }

    /**
     * Generate order ID from the current time and a random suffix
     */
    private String generateOrderId() {
        // The id is "ORD_", the epoch milliseconds, "_", then an integer from 0 to 9999 with no
        // padding. For example, millis 1000 and a random 0.42 give "ORD_1000_4200".
        return "ORD_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
    }

    // Getters and Setters

    public String getId() {
        return id.get();
    }

    public void setId(String id) {
        this.id.set(id);
    }

    public StringProperty idProperty() {
        return id;
    }

    public String getSymbol() {
        return symbol.get();
    }

    public void setSymbol(String symbol) {
        this.symbol.set(symbol);
    }

    public StringProperty symbolProperty() {
        return symbol;
    }

    public String getType() {
        return type.get();
    }

    public void setType(String type) {
        this.type.set(type);
    }

    public StringProperty typeProperty() {
        return type;
    }

    public double getPrice() {
        return price.get();
    }

    public void setPrice(double price) {
        this.price.set(price);
    }

    public DoubleProperty priceProperty() {
        return price;
    }

    public double getVolume() {
        return volume.get();
    }

    public void setVolume(double volume) {
        this.volume.set(volume);
    }

    public DoubleProperty volumeProperty() {
        return volume;
    }

    public double getStopLoss() {
        return stopLoss.get();
    }

    public void setStopLoss(double stopLoss) {
        this.stopLoss.set(stopLoss);
    }

    public DoubleProperty stopLossProperty() {
        return stopLoss;
    }

    public double getTakeProfit() {
        return takeProfit.get();
    }

    public void setTakeProfit(double takeProfit) {
        this.takeProfit.set(takeProfit);
    }

    public DoubleProperty takeProfitProperty() {
        return takeProfit;
    }

    public LocalDateTime getCreationTime() {
        return creationTime.get();
    }

    public void setCreationTime(LocalDateTime creationTime) {
        this.creationTime.set(creationTime);
    }

    public ObjectProperty<LocalDateTime> creationTimeProperty() {
        return creationTime;
    }

    public LocalDateTime getExpirationTime() {
        return expirationTime.get();
    }

    public void setExpirationTime(LocalDateTime expirationTime) {
        this.expirationTime.set(expirationTime);
    }

    public ObjectProperty<LocalDateTime> expirationTimeProperty() {
        return expirationTime;
    }

    public String getComment() {
        return comment.get();
    }

    public void setComment(String comment) {
        this.comment.set(comment);
    }

    public StringProperty commentProperty() {
        return comment;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public StringProperty statusProperty() {
        return status;
    }

    public long getMagicNumber() {
        return magicNumber.get();
    }

    public void setMagicNumber(long magicNumber) {
        this.magicNumber.set(magicNumber);
    }

    public LongProperty magicNumberProperty() {
        return magicNumber;
    }

    // Helper methods

    /**
     * Check if this is a buy order
     */
    public boolean isBuyOrder() {
        // A null type makes all four direction and kind checks false. A type containing both STOP
        // and LIMIT makes both isLimitOrder and isStopOrder true.
        return type.get() != null && type.get().contains("BUY");
    }

    /**
     * Check if this is a sell order
     */
    public boolean isSellOrder() {
        return type.get() != null && type.get().contains("SELL");
    }

    /**
     * Check if this is a limit order
     */
    public boolean isLimitOrder() {
        return type.get() != null && type.get().contains("LIMIT");
    }

    /**
     * Check if this is a stop order
     */
    public boolean isStopOrder() {
        return type.get() != null && type.get().contains("STOP");
    }

    /**
     * Check if order is still pending
     */
    public boolean isPending() {
        // The constant is the receiver of equals, so a null status returns false instead of
        // throwing.
        return "PENDING".equals(status.get());
    }

    /**
     * Check if order was triggered
     */
    public boolean isTriggered() {
        return "TRIGGERED".equals(status.get());
    }

    /**
     * Check if order was cancelled
     */
    public boolean isCancelled() {
        return "CANCELLED".equals(status.get());
    }

    @Override
    public String toString() {
        // Volume and price are both printed with five decimals. For example, type BUY_LIMIT,
        // symbol EURUSD, volume 0.1 and price 1.085 give "BUY_LIMIT EURUSD 0.10000 @ 1.08500". A
        // null type or symbol prints as "null".
        return String.format("%s %s %.5f @ %.5f",
                type.get(),
                symbol.get(),
                volume.get(),
                price.get());
    }
}
