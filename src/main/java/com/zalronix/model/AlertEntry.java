/*
 * Holds one alert's settings as JavaFX properties, so table columns can bind to them and edit them
 * in place. The constructor fills every setting, and the fire counter starts at zero. The class
 * only stores state: nothing here checks a price, waits out the timeout or plays a sound.
 */
package com.zalronix.model;

import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A price alert of the Alerts tab: when the symbol's price meets the condition against the value,
 * the action runs (with the sound source), at most maxIterations times, one timeout apart, until
 * the expiration.
 */
public class AlertEntry {

    private final BooleanProperty enabled = new SimpleBooleanProperty();
    private final StringProperty action = new SimpleStringProperty();
    private final StringProperty symbol = new SimpleStringProperty();
    private final StringProperty soundSource = new SimpleStringProperty();
    /**
     * Timeout is kept as the text entered, as value is below. Nothing here parses either, so an
     * unreadable number is stored as given.
     */
    private final StringProperty timeout = new SimpleStringProperty();
    private final ObjectProperty<LocalDateTime> expiration = new SimpleObjectProperty<>();
    private final StringProperty condition = new SimpleStringProperty();
    private final StringProperty value = new SimpleStringProperty();
    /**
     * No limit is enforced here. The counter can pass maxIterations, because incrementCounter does
     * not compare the two.
     */
    private final IntegerProperty maxIterations = new SimpleIntegerProperty();
    /** How many times the alert has fired. */
    private final IntegerProperty counter = new SimpleIntegerProperty();

    /**
     * counter is not a parameter, so an entry built again from the same settings starts counting
     * from zero.
     */
    public AlertEntry(boolean enabled, String action, String symbol, String soundSource, String timeout,
                      LocalDateTime expiration, String condition, String value, int maxIterations) {
        this.enabled.set(enabled);
        this.action.set(action);
        this.symbol.set(symbol);
        this.soundSource.set(soundSource);
        this.timeout.set(timeout);
        this.expiration.set(expiration);
        this.condition.set(condition);
        this.value.set(value);
        this.maxIterations.set(maxIterations);
    }

    public boolean isEnabled() { return enabled.get(); }
    public void setEnabled(boolean enabled) { this.enabled.set(enabled); }
    public BooleanProperty enabledProperty() { return enabled; }

    public String getAction() { return action.get(); }
    public void setAction(String action) { this.action.set(action); }
    public StringProperty actionProperty() { return action; }

    public String getSymbol() { return symbol.get(); }
    public void setSymbol(String symbol) { this.symbol.set(symbol); }
    public StringProperty symbolProperty() { return symbol; }

    /**
     * soundSource, condition and value have no property method, so outside code cannot bind to
     * them or listen for their changes.
     */
    public String getSoundSource() { return soundSource.get(); }
    public void setSoundSource(String soundSource) { this.soundSource.set(soundSource); }

    public String getTimeout() { return timeout.get(); }
    public void setTimeout(String timeout) { this.timeout.set(timeout); }
    public StringProperty timeoutProperty() { return timeout; }

    public LocalDateTime getExpiration() { return expiration.get(); }
    public void setExpiration(LocalDateTime expiration) { this.expiration.set(expiration); }
    public ObjectProperty<LocalDateTime> expirationProperty() { return expiration; }

    public String getCondition() { return condition.get(); }
    public void setCondition(String condition) { this.condition.set(condition); }

    public String getValue() { return value.get(); }
    public void setValue(String value) { this.value.set(value); }

    public int getMaxIterations() { return maxIterations.get(); }
    public void setMaxIterations(int maxIterations) { this.maxIterations.set(maxIterations); }
    public IntegerProperty maxIterationsProperty() { return maxIterations; }

    public int getCounter() { return counter.get(); }
    /**
     * There is no setter; the count changes through incrementCounter or through the property
     * returned here.
     */
    public IntegerProperty counterProperty() { return counter; }

    /**
     * Raises the count by one, e.g. 2 becomes 3, and listeners on counterProperty receive the
     * change.
     */
    public void incrementCounter() { counter.set(counter.get() + 1); }
}
