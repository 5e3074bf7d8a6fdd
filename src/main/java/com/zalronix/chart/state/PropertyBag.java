/*
 * Loose string-keyed settings map whose typed getters coerce stored values, falling back to "", 0,
 * 0.0 or false when a key is missing or unparsable; getAll and setAll expose and replace the
 * backing map.
 */
package com.zalronix.chart.state;

import java.util.HashMap;
import java.util.Map;

public class PropertyBag {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? "" : v.toString();
    }

    public int getInt(String key) {
        Object v = values.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            // A missing key makes v.toString() throw, caught as 0; the text "2.9" also gives 0,
            // while a stored 2.9 truncates to 2.
            return Integer.parseInt(v.toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    public double getDouble(String key) {
        Object v = values.get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(v.toString());
        } catch (Exception ex) {
            return 0.0;
        }
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Parsing ignores case, so "TRUE" is true and "yes" is false.
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public Map<String, Object> getAll() {
        // Returns the backing map itself, so changes through it change the bag.
        return values;
    }

    public void setAll(Map<String, Object> newValues) {
        // Without this guard, clearing would empty the source before putAll copies it.
        if (newValues == values) return;
        values.clear();
        if (newValues != null) values.putAll(newValues);
    }
}
