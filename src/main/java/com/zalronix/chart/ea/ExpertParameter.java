/*
 * Stores parameter values of any type by name in one map and reads them back as string, int,
 * double or boolean, falling back to "", 0, 0.0 or false when a value is missing or cannot be
 * converted.
 */
package com.zalronix.chart.ea;

import java.util.HashMap;
import java.util.Map;

/**
 * Expert Parameter Manager
 * 
 * Holds Expert Advisor parameters by name with typed accessors.
 */
public class ExpertParameter {
    
    private final Map<String, Object> parameters = new HashMap<>();
    
    public void set(String name, Object value) {
        parameters.put(name, value);
    }
    
    public Object get(String name) {
        return parameters.get(name);
    }
    
    public String getString(String name) {
        Object value = parameters.get(name);
        return value != null ? value.toString() : "";
    }
    
    /**
     * Number values are truncated, so 3.9 gives 3; a missing name makes value.toString() throw,
     * which the catch turns into 0, as with "abc".
     */
    public int getInt(String name) {
        Object value = parameters.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception e) {
            return 0;
        }
    }
    
    public double getDouble(String name) {
        Object value = parameters.get(name);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (Exception e) {
            return 0.0;
        }
    }
    
    /**
     * Any non-Boolean value is parsed from its text, so only "true" in any case gives true.
     */
    public boolean getBoolean(String name) {
        Object value = parameters.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            return Boolean.parseBoolean(value.toString());
        }
        return false;
    }
    
    /**
     * Returns the live map, so changes made through it alter the stored parameters.
     */
    public Map<String, Object> getAll() {
        return parameters;
    }
    
    /**
     * Passing null leaves the parameters empty.
     */
    public void setAll(Map<String, Object> newParameters) {
        parameters.clear();
        if (newParameters != null) {
            parameters.putAll(newParameters);
        }
    }
}
