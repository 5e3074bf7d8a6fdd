/*
 * Holds the declared shape of one class or struct: its name, an optional base class name, field
 * types keyed by field name, and method definitions keyed by method name. Callers fill it through
 * addField and addMethod and read it back through the lookups. newInstance builds an object that
 * refers back to this definition.
 */
package com.zalronix.bsl.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Definition of a BSL class or struct.
 */
public class ClassDef {
    private final String name;
    private final String baseClassName;
    private final Map<String, String> fields;  // field name -> type name
    private final Map<String, FunctionDef> methods;  // method name -> FunctionDef
    private final boolean struct;  // true for struct
    
    public ClassDef(String name, String baseClassName, boolean struct) {
        this.name = name;
        this.baseClassName = baseClassName;
        this.fields = new HashMap<>();
        this.methods = new HashMap<>();
        this.struct = struct;
    }
    
    public String getName() {
        return name;
    }
    
    public String getBaseClassName() {
        return baseClassName;
    }
    
    public boolean isStruct() {
        return struct;
    }
    
    /**
     * Adding a name that is already present replaces the earlier type without any error; the same
     * holds for addMethod.
     */
    public void addField(String fieldName, String fieldType) {
        fields.put(fieldName, fieldType);
    }
    
    public void addMethod(String methodName, FunctionDef method) {
        methods.put(methodName, method);
    }
    
    /**
     * Returns the live HashMap, so a caller's changes show up here, and iteration does not follow
     * declaration order.
     */
    public Map<String, String> getFields() {
        return fields;
    }
    
    public Map<String, FunctionDef> getMethods() {
        return methods;
    }
    
    public String getFieldType(String fieldName) {
        return fields.get(fieldName);
    }
    
    public FunctionDef getMethod(String methodName) {
        return methods.get(methodName);
    }
    
    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }
    
    public boolean hasMethod(String methodName) {
        return methods.containsKey(methodName);
    }
    
    /**
     * Create a new instance of this type.
     */
    public BslObject newInstance() {
        // Each call makes a separate object, but every object made this way shares this one
        // definition.
        return new BslObject(name, this);
    }
    
    @Override
    public String toString() {
        return (struct ? "struct " : "class ") + name;
    }
}
