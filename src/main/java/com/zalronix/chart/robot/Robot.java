package com.zalronix.chart.robot;

import com.zalronix.chart.data.OhlcData;

import java.util.Collections;
import java.util.List;

/**
 * Interface pour les robots de trading.
 */
public interface Robot {
    /**
     * Only getId and getName must be implemented. Every other hook defaults to doing nothing.
     */
    String getId();
    String getName();

    default void init(Object config) {
        // à surcharger si besoin
    }

    default void onTick(OhlcData ohlc) {
        // à surcharger si besoin
    }

    default void deinit() {
        // à surcharger si besoin
    }

    /**
     * By default there are no parameters, and the returned list is immutable.
     */
    default List<Object> getParameters() {
        return Collections.emptyList();
    }

    default void setParameters(Object... params) {
        // à surcharger si besoin
    }
}
