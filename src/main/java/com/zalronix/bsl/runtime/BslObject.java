/*
 * Holds one struct instance as a name-to-value map. The constructor seeds every field declared by
 * the class definition with the type default from BslValue.defaultForType, and the accessors then
 * read, overwrite or add entries in that same map.
 */
package com.zalronix.bsl.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an instance of a BSL struct.
 */
public class BslObject {
    private final String className;
    private final Map<String, BslValue> fields;
    private final ClassDef classDefinition;

    /**
     * A null class definition leaves the instance with no fields, but setField can still add them
     * later, including names the definition never declared.
     */
    public BslObject(String className, ClassDef classDefinition) {
        this.className = className;
        this.classDefinition = classDefinition;
        this.fields = new HashMap<>();
        // Initialize fields with defaults
        if (classDefinition != null) {
            for (Map.Entry<String, String> entry : classDefinition.getFields().entrySet()) {
                fields.put(entry.getKey(), BslValue.defaultForType(entry.getValue()));
            }
        }
    }

    public String getClassName() { return className; }
    public ClassDef getClassDefinition() { return classDefinition; }

    public BslValue getField(String name) {
        // An unknown field name yields a fresh NULL BslValue rather than Java null, so callers can
        // chain conversions on the result.
        return fields.getOrDefault(name, BslValue.nullValue());
    }

    public void setField(String name, BslValue value) {
        fields.put(name, value);
    }

    public boolean hasField(String name) { return fields.containsKey(name); }
    public Map<String, BslValue> getFields() { return fields; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(className).append(" {");
        int i = 0;
        // HashMap iteration order is not declaration order, so a Point with x and y may print as
        // Point {y=0, x=0}.
        for (Map.Entry<String, BslValue> entry : fields.entrySet()) {
            if (i > 0) sb.append(", ");
            sb.append(entry.getKey()).append("=").append(entry.getValue().toStr());
            i++;
        }
        sb.append("}");
        return sb.toString();
    }
}
