/*
 * Models one trade row as a set of JavaFX properties, so the same object can stand for an open
 * position, a pending order or a closed deal, and tables can bind columns to its fields. Each
 * field has a getter and setter over its property; most also expose the property itself, while the
 * trailing-stop, digits and pip-size fields offer only get and set. Two lists of PartialTarget
 * hold staged exits. Values are stored as given and no field is derived from another.
 */
package com.zalronix.model;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Trade model: an open position, a pending order or a closed deal of the account history.
 * The properties let the trade tables bind to each field by name.
 */
public class Trade {

    private final StringProperty ticket = new SimpleStringProperty();
    private final StringProperty symbol = new SimpleStringProperty();
    /**
     * Type is free text; nothing here checks it against the listed kinds, and the pending flag is
     * set separately rather than derived from it.
     */
    private final StringProperty type = new SimpleStringProperty(); // BUY, SELL, BUY_LIMIT, ...
    /**
     * Every double property starts at 0, every boolean at false and each string and time at null
     * until a setter runs.
     */
    private final DoubleProperty volume = new SimpleDoubleProperty();
    private final DoubleProperty openPrice = new SimpleDoubleProperty();
    private final DoubleProperty closePrice = new SimpleDoubleProperty();
    /**
     * currentPrice is kept apart from openPrice and closePrice, and profit is not computed from it
     * in this class.
     */
    private final DoubleProperty currentPrice = new SimpleDoubleProperty();
    private final DoubleProperty sl = new SimpleDoubleProperty();
    private final DoubleProperty tp = new SimpleDoubleProperty();
    private final ObjectProperty<LocalDateTime> openTime = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDateTime> closeTime = new SimpleObjectProperty<>();
    private final DoubleProperty profit = new SimpleDoubleProperty();
    private final DoubleProperty swap = new SimpleDoubleProperty();
    private final DoubleProperty tax = new SimpleDoubleProperty();
    private final DoubleProperty commission = new SimpleDoubleProperty();
    private final StringProperty comment = new SimpleStringProperty();
    private final BooleanProperty pending = new SimpleBooleanProperty();
    private final BooleanProperty trailingStopEnabled = new SimpleBooleanProperty();
    /**
     * Distance and step are in pips, not price units; turning them into a price offset needs
     * pipSize, for example 20 pips times a pip size of 0.0001 gives 0.0020.
     */
    private final DoubleProperty trailingDistance = new SimpleDoubleProperty(); // pips
    private final DoubleProperty trailingStep = new SimpleDoubleProperty();     // pips
    /**
     * A 0 in digits or pipSize marks the value as unknown, so code that formats or converts with
     * them has to check for 0 first.
     */
    private final IntegerProperty digits = new SimpleIntegerProperty();         // 0 = unknown
    private final DoubleProperty pipSize = new SimpleDoubleProperty();          // 0 = unknown

    /** Partial stop losses / take profits; the first one is the main SL / TP. */
    private final List<PartialTarget> partialStopLosses = new ArrayList<>();
    /**
     * Both lists are created once and handed out by their getters as the live lists, so callers
     * add, remove or reorder targets on the trade itself; plain ArrayLists send no change events
     * to bound controls.
     */
    private final List<PartialTarget> partialTakeProfits = new ArrayList<>();

    public Trade() {
    }

    public String getTicket() { return ticket.get(); }
    public void setTicket(String ticket) { this.ticket.set(ticket); }
    public StringProperty ticketProperty() { return ticket; }

    public String getSymbol() { return symbol.get(); }
    public void setSymbol(String symbol) { this.symbol.set(symbol); }
    public StringProperty symbolProperty() { return symbol; }

    public String getType() { return type.get(); }
    public void setType(String type) { this.type.set(type); }
    public StringProperty typeProperty() { return type; }

    public double getVolume() { return volume.get(); }
    public void setVolume(double volume) { this.volume.set(volume); }
    public DoubleProperty volumeProperty() { return volume; }

    public double getOpenPrice() { return openPrice.get(); }
    public void setOpenPrice(double openPrice) { this.openPrice.set(openPrice); }
    public DoubleProperty openPriceProperty() { return openPrice; }

    public double getClosePrice() { return closePrice.get(); }
    public void setClosePrice(double closePrice) { this.closePrice.set(closePrice); }
    public DoubleProperty closePriceProperty() { return closePrice; }

    public double getCurrentPrice() { return currentPrice.get(); }
    public void setCurrentPrice(double currentPrice) { this.currentPrice.set(currentPrice); }
    public DoubleProperty currentPriceProperty() { return currentPrice; }

    /** Stop loss price; 0 means none. */
    public double getSl() { return sl.get(); }
    /**
     * Setting 0 clears the stop loss rather than placing a stop at price zero.
     */
    public void setSl(double sl) { this.sl.set(sl); }
    public DoubleProperty slProperty() { return sl; }

    /** Take profit price; 0 means none. */
    public double getTp() { return tp.get(); }
    /**
     * Setting 0 clears the take profit in the same way.
     */
    public void setTp(double tp) { this.tp.set(tp); }
    public DoubleProperty tpProperty() { return tp; }

    public LocalDateTime getOpenTime() { return openTime.get(); }
    public void setOpenTime(LocalDateTime openTime) { this.openTime.set(openTime); }
    public ObjectProperty<LocalDateTime> openTimeProperty() { return openTime; }

    public LocalDateTime getCloseTime() { return closeTime.get(); }
    public void setCloseTime(LocalDateTime closeTime) { this.closeTime.set(closeTime); }
    public ObjectProperty<LocalDateTime> closeTimeProperty() { return closeTime; }

    public double getProfit() { return profit.get(); }
    public void setProfit(double profit) { this.profit.set(profit); }
    public DoubleProperty profitProperty() { return profit; }

    public double getSwap() { return swap.get(); }
    public void setSwap(double swap) { this.swap.set(swap); }
    public DoubleProperty swapProperty() { return swap; }

    public double getTax() { return tax.get(); }
    public void setTax(double tax) { this.tax.set(tax); }
    public DoubleProperty taxProperty() { return tax; }

    public double getCommission() { return commission.get(); }
    public void setCommission(double commission) { this.commission.set(commission); }
    public DoubleProperty commissionProperty() { return commission; }

    public String getComment() { return comment.get(); }
    public void setComment(String comment) { this.comment.set(comment); }
    public StringProperty commentProperty() { return comment; }

    /** True for a pending order that has not been filled yet. */
    public boolean isPending() { return pending.get(); }
    public void setPending(boolean pending) { this.pending.set(pending); }
    public BooleanProperty pendingProperty() { return pending; }

    /**
     * These trailing-stop fields have no property accessor, so tables cannot bind to them and
     * changes are read only through the getters.
     */
    public boolean isTrailingStopEnabled() { return trailingStopEnabled.get(); }
    public void setTrailingStopEnabled(boolean enabled) { this.trailingStopEnabled.set(enabled); }

    public double getTrailingDistance() { return trailingDistance.get(); }
    public void setTrailingDistance(double pips) { this.trailingDistance.set(pips); }

    public double getTrailingStep() { return trailingStep.get(); }
    public void setTrailingStep(double pips) { this.trailingStep.set(pips); }

    /** Price digits of the symbol; 0 when not known. */
    public int getDigits() { return digits.get(); }
    public void setDigits(int digits) { this.digits.set(digits); }

    /** Pip size of the symbol; 0 when not known. */
    public double getPipSize() { return pipSize.get(); }
    public void setPipSize(double pipSize) { this.pipSize.set(pipSize); }

    /**
     * Returns the trade's own list, not a copy; changing its first entry does not change getSl()
     * or getTp(), and setSl or setTp does not touch the lists.
     */
    public List<PartialTarget> getPartialStopLosses() { return partialStopLosses; }
    public List<PartialTarget> getPartialTakeProfits() { return partialTakeProfits; }
}
