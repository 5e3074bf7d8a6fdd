/*
 * Holds one partial exit level as two observable JavaFX properties, so controls bound to the price
 * or volume see edits made through the setters at once, since getter, setter and property all
 * share one object.
 */
package com.zalronix.model;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * One partial stop loss or take profit of a trade: the price level and the volume closed there.
 */
public class PartialTarget {

    private final DoubleProperty priceLevel = new SimpleDoubleProperty();
    private final DoubleProperty volumeToClose = new SimpleDoubleProperty();

    /**
     * Stores both values as given; neither a negative volume nor a zero price is rejected here.
     */
    public PartialTarget(double priceLevel, double volumeToClose) {
        this.priceLevel.set(priceLevel);
        this.volumeToClose.set(volumeToClose);
    }

    public double getPriceLevel() { return priceLevel.get(); }
    public void setPriceLevel(double priceLevel) { this.priceLevel.set(priceLevel); }
    public DoubleProperty priceLevelProperty() { return priceLevel; }

    public double getVolumeToClose() { return volumeToClose.get(); }
    public void setVolumeToClose(double volumeToClose) { this.volumeToClose.set(volumeToClose); }
    public DoubleProperty volumeToCloseProperty() { return volumeToClose; }
}
