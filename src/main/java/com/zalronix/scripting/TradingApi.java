/*
 * Keeps an in-memory account map seeded with balance 10000, equity 9800 and margin 500. It also
 * has two order methods that only log the request and return a new random UUID as the order id.
 * ScriptRunner exposes the map from getAccount to scripts.
 */
package com.zalronix.scripting;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class TradingApi {
    private static final Logger LOG = Logger.getLogger(TradingApi.class.getName());
    /**
     * getAccount returns this same mutable map, so changes made by callers or scripts show up
     * here.
     */
    private Map<String, Object> account;

    public TradingApi() {
        account = new HashMap<>();
        account.put("balance", 10000.0);
        account.put("equity", 9800.0);
        account.put("margin", 500.0);
    }

    public String placeBuyOrder(String symbol, double volume, double price) {
        LOG.info(String.format("Placing BUY order: Symbol=%s, Volume=%.2f, Price=%.5f", symbol, volume, price));
        // A fresh random id on each call; no order is recorded.
        return UUID.randomUUID().toString();
    }

    public String placeSellOrder(String symbol, double volume, double price) {
        LOG.info(String.format("Placing SELL order: Symbol=%s, Volume=%.2f, Price=%.5f", symbol, volume, price));
        return UUID.randomUUID().toString();
    }

    public Map<String, Object> getAccount() {
        return account;
    }
}
