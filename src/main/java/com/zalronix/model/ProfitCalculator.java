package com.zalronix.model;

/**
 * Process-wide profit calculator, held by MarginCalculator beside the symbol cache.
 */
public class ProfitCalculator {

    private static ProfitCalculator instance;

    private ProfitCalculator() {
    }

    public static synchronized ProfitCalculator getInstance() {
        if (instance == null) {
            instance = new ProfitCalculator();
        }
        return instance;
    }
}
