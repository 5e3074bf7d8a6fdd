/*
 * Describes a callable function for the BSL runtime: either a user-defined one, whose body is a
 * parsed block, or a built-in one, backed by a Java function that takes the argument array and the
 * Environment. Each FunctionDef carries a parameter list, in which a parameter can have a default
 * value or be passed by reference. The counting helpers and toString work from that list, while
 * invokeBuiltIn runs only the built-in kind.
 */
package com.zalronix.bsl.runtime;

import java.util.ArrayList;
import java.util.List;
import com.zalronix.bsl.ast.SyntaxTree.BlockStatement;

/**
 * Which constructor was used fixes builtIn, and with it whether body or implementation is the
 * non-null member.
 */
public class FunctionDef {
    
    // Function properties
    private final String name;
    /**
     * Kept as plain text and only used in toString here.
     */
    private final String returnType;
    /**
     * Never null, because both constructors swap a null list for an empty one.
     */
    private final List<FunctionParameter> parameters;
    private final BlockStatement body;
    private final boolean builtIn;
    
    // Built-in function implementation
    private final java.util.function.BiFunction<BslValue[], Environment, BslValue> implementation;
    
    /**
     * Function parameter
     */
    public static class FunctionParameter {
        /**
         * The parameter name as written in the signature.
         */
        private final String name;
        private final String type;
        /**
         * A null default means the parameter has no default, so hasDefaultValue depends on this
         * field alone.
         */
        private final BslValue defaultValue;
        /**
         * Marks a by-reference parameter, shown with a leading "&" in toString.
         */
        private final boolean byReference;
        
        public FunctionParameter(String name, String type, BslValue defaultValue, boolean byReference) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.byReference = byReference;
        }
        
        public String getName() { return name; }
        public String getType() { return type; }
        public BslValue getDefaultValue() { return defaultValue; }
        public boolean hasDefaultValue() { return defaultValue != null; }
        public boolean isReference() { return byReference; }
    }
    
    /**
     * Constructor for user-defined function
     */
    public FunctionDef(String name, String returnType, List<FunctionParameter> parameters, 
                       BlockStatement body) {
        this.name = name;
        this.returnType = returnType;
        // The caller's list is stored as given, so later changes to it show up in this definition.
        this.parameters = parameters != null ? parameters : new ArrayList<>();
        this.body = body;
        this.builtIn = false;
        this.implementation = null;
    }
    
    /**
     * Constructor for built-in function
     */
    public FunctionDef(String name, String returnType, List<FunctionParameter> parameters,
                       java.util.function.BiFunction<BslValue[], Environment, BslValue> implementation) {
        this.name = name;
        this.returnType = returnType;
        this.parameters = parameters != null ? parameters : new ArrayList<>();
        this.body = null;
        // Built-in definitions never have a body, so getBody returns null for them.
        this.builtIn = true;
        this.implementation = implementation;
    }
    
    /**
     * Static factory for built-in function
     */
    public static FunctionDef createBuiltIn(String name, String returnType,
                                            java.util.function.BiFunction<BslValue[], Environment, BslValue> impl) {
        // Built-ins made here declare no parameters, so getParameterCount and
        // getRequiredParameterCount both return 0 and argument checking is left to impl.
        return new FunctionDef(name, returnType, new ArrayList<>(), impl);
    }
    
    // Getters
    public String getName() { return name; }
    public String getReturnType() { return returnType; }
    public List<FunctionParameter> getParameters() { return parameters; }
    public BlockStatement getBody() { return body; }
    public boolean isBuiltIn() { return builtIn; }
    
    /**
     * Get parameter count
     */
    public int getParameterCount() {
        return parameters.size();
    }
    
    /**
     * Get number of parameters without a default value
     */
    public int getRequiredParameterCount() {
        // Counts every parameter without a default, wherever it sits in the list. For example (int
        // a, int b = 1, int c) gives 2.
        int count = 0;
        for (FunctionParameter p : parameters) {
            if (!p.hasDefaultValue()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Invoke built-in implementation
     */
    public BslValue invokeBuiltIn(BslValue[] args, Environment environment) {
        // Calling this on a user-defined function throws instead of returning a value.
        if (!builtIn || implementation == null) {
            throw new RuntimeException("Not a built-in function: " + name);
        }
        return implementation.apply(args, environment);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces a signature such as "int add(int a, &double b = <default>) [built-in]", where
        // the default is written with toStr.
        sb.append(returnType).append(" ").append(name).append("(");
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) sb.append(", ");
            FunctionParameter p = parameters.get(i);
            if (p.isReference()) sb.append("&");
            sb.append(p.getType()).append(" ").append(p.getName());
            if (p.hasDefaultValue()) {
                sb.append(" = ").append(p.getDefaultValue().toStr());
            }
        }
        sb.append(")");
        if (builtIn) sb.append(" [built-in]");
        return sb.toString();
    }
}
