/*
 * Holds one symbol's quote (bid, ask, high and low) as JavaFX properties, so views can bind to
 * them through the property accessors and see every change made by the setters. The getters and
 * setters read and write those same property objects, so there is only ever one copy of each
 * value.
 */
package com.zalronix.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Market data model
 * Uses JavaFX properties for binding
 */
public class MarketData {
    private final StringProperty symbol;
    private final DoubleProperty bid;
    private final DoubleProperty ask;
    private final DoubleProperty high;
    private final DoubleProperty low;

    /**
     * Each Double argument is unboxed into a SimpleDoubleProperty, so passing null for any price
     * throws a NullPointerException; only the symbol may be null.
     */
    public MarketData(String symbol, Double bid, Double ask, Double high, Double low) {
        this.symbol = new SimpleStringProperty(symbol);
        this.bid = new SimpleDoubleProperty(bid);
        this.ask = new SimpleDoubleProperty(ask);
        this.high = new SimpleDoubleProperty(high);
        this.low = new SimpleDoubleProperty(low);
    }

    // Symbol
    public String getSymbol() {
        return symbol.get();
    }

    public StringProperty symbolProperty() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol.set(symbol);
    }

    // Bid
    public Double getBid() {
        // The property holds a primitive double that is boxed on return, so the getters never
        // return null; an unset price reads as 0.0.
        return bid.get();
    }

    public DoubleProperty bidProperty() {
        return bid;
    }

    /**
     * The setters unbox their argument as well, so null throws here too.
     */
    public void setBid(Double bid) {
        this.bid.set(bid);
    }

    // Ask
    public Double getAsk() {
        return ask.get();
    }

    public DoubleProperty askProperty() {
        return ask;
    }

    public void setAsk(Double ask) {
        this.ask.set(ask);
    }

    // High
    public Double getHigh() {
        return high.get();
    }

    public DoubleProperty highProperty() {
        return high;
    }

    public void setHigh(Double high) {
        this.high.set(high);
    }

    // Low
    public Double getLow() {
        return low.get();
    }

    public DoubleProperty lowProperty() {
        return low;
    }

    public void setLow(Double low) {
        this.low.set(low);
    }
}
