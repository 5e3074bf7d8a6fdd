/*
 * Holds one Exposure row as JavaFX properties that a table can bind to. The constructor sets all
 * four values, and there are no plain setters, so any later change goes through the returned
 * property objects.
 */
package com.zalronix.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the Exposure tab: the net position of a symbol over all open trades.
 */
public class ExposureEntry {

    private final StringProperty symbol = new SimpleStringProperty();
    /**
     * Volume and profit/loss are stored as given. The constructor does not check them against the
     * position type text.
     */
    private final DoubleProperty netVolume = new SimpleDoubleProperty();
    private final StringProperty netPositionType = new SimpleStringProperty(); // Long, Short or Flat
    private final DoubleProperty netProfitLoss = new SimpleDoubleProperty();

    public ExposureEntry(String symbol, double netVolume, String netPositionType, double netProfitLoss) {
        this.symbol.set(symbol);
        this.netVolume.set(netVolume);
        this.netPositionType.set(netPositionType);
        this.netProfitLoss.set(netProfitLoss);
    }

    public String getSymbol() { return symbol.get(); }
    public StringProperty symbolProperty() { return symbol; }

    public double getNetVolume() { return netVolume.get(); }
    public DoubleProperty netVolumeProperty() { return netVolume; }

    public String getNetPositionType() { return netPositionType.get(); }
    public StringProperty netPositionTypeProperty() { return netPositionType; }

    public double getNetProfitLoss() { return netProfitLoss.get(); }
    public DoubleProperty netProfitLossProperty() { return netProfitLoss; }
}
