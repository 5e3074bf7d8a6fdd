package com.zalronix.bsl.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Interpreter context: holds variables, functions, and execution state.
 */
public class Environment {
    
    /**
     * Scopes form a chain up to the global scope. variableTypes changes only when a type is given,
     * so plain assignments keep the type recorded at declaration.
     */
    private static class Scope {
        final Map<String, BslValue> variables = new HashMap<>();
        final Map<String, String> variableTypes = new HashMap<>();
        final Scope parent;
        
        Scope(Scope parent) {
            this.parent = parent;
        }
        
        boolean containsVariable(String name) {
            return variables.containsKey(name);
        }
        
        BslValue getLocal(String name) {
            return variables.get(name);
        }
        
        void putLocal(String name, BslValue value, String type) {
            variables.put(name, value);
            if (type != null) {
                variableTypes.put(name, type);
            }
        }
    }

    // Global scope (global variables)
    private final Scope globalScope;
    
    // Current scope (local variables)
    private Scope scope;
    
    // Global functions table
    private final Map<String, FunctionDef> functions;
    
    // Global classes table
    private final Map<String, ClassDef> classes;
    
    // Constants (#define)
    private final Map<String, BslValue> constants;
    
    // Trading context
    private TradingHost tradingContext;
    
    // Call stack for tracking function calls (for error messages)
    private final Stack<String> callStack;
    
    public Environment() {
        this.globalScope = new Scope(null);
        this.scope = globalScope;
        this.functions = new HashMap<>();
        this.classes = new HashMap<>();
        this.constants = new HashMap<>();
        this.callStack = new Stack<>();
    }
    
    /**
     * Enter a new local scope (for function calls, blocks).
     */
    public void pushScope() {
        // Every pushScope needs a matching popScope; otherwise later lookups and undeclared
        // assignments land in the stale scope.
        scope = new Scope(scope);
    }
    
    /**
     * Exit current local scope.
     */
    public void popScope() {
        // The global scope is never popped, so extra pops are silently ignored.
        if (scope.parent != null) {
            scope = scope.parent;
        }
    }
    
    /**
     * Get current scope depth.
     */
    public int getScopeDepth() {
        // The global scope is counted, so at top level this returns 1.
        int depth = 0;
        Scope current = scope;
        while (current != null) {
            depth++;
            current = current.parent;
        }
        return depth;
    }
    
    /**
     * Declare a local variable in current scope.
     */
    public void declareLocal(String name, String type, BslValue value) {
        // This shadows any same-named variable in outer scopes. Redeclaring in the same scope
        // replaces the value, and a null type keeps the old type.
        scope.putLocal(name, value, type);
    }
    
    /**
     * Declare a global variable.
     */
    public void declareGlobal(String name, String type, BslValue value) {
        globalScope.putLocal(name, value, type);
    }
    
    /**
     * Get a variable by name (checks constants, then the current scope and its parents).
     * Unknown variables return 0.
     */
    public BslValue getVariable(String name) {
        // Check constants first
        if (constants.containsKey(name)) {
            return constants.get(name);
        }
        
        // Search scope chain
        Scope current = scope;
        while (current != null) {
            if (current.containsVariable(name)) {
                return current.getLocal(name);
            }
            current = current.parent;
        }
        
        // An unknown name reads as int 0 instead of failing; use hasVariable to tell a missing
        // variable from a real zero.
        return BslValue.ofInt(0);
    }
    
    /**
     * Set a variable (update existing or create in current scope).
     */
    public void setVariable(String name, BslValue value) {
        // Search for existing variable
        Scope current = scope;
        while (current != null) {
            if (current.containsVariable(name)) {
                // The variable is updated in the nearest scope that holds it. The null type keeps
                // its declared type.
                current.putLocal(name, value, null);
                return;
            }
            current = current.parent;
        }
        
        // Create in current scope if not found
        scope.putLocal(name, value, null);
    }
    
    /**
     * Check if variable exists.
     */
    public boolean hasVariable(String name) {
        if (constants.containsKey(name)) return true;
        
        Scope current = scope;
        while (current != null) {
            if (current.containsVariable(name)) return true;
            current = current.parent;
        }
        return false;
    }
    
    /**
     * Check if variable exists in current scope only.
     */
    public boolean hasLocalVariable(String name) {
        // Only the innermost scope is checked; outer scopes and constants are ignored.
        return scope.containsVariable(name);
    }
    
    /**
     * Define a constant (from #define).
     */
    public void defineConstant(String name, BslValue value) {
        constants.put(name, value);
    }
    
    /**
     * Check if a constant with this name exists.
     */
    public boolean hasConstant(String name) {
        return constants.containsKey(name);
    }
    
    /**
     * Get a constant value.
     */
    public BslValue getConstant(String name) {
        return constants.get(name);
    }
    
    /**
     * Register a function.
     */
    public void registerFunction(FunctionDef func) {
        // Functions are keyed by name only, so registering a second function with the same name
        // replaces the first.
        functions.put(func.getName(), func);
    }
    
    /**
     * Get a function by name.
     */
    public FunctionDef getFunction(String name) {
        return functions.get(name);
    }
    
    /**
     * Check if a function exists.
     */
    public boolean hasFunction(String name) {
        return functions.containsKey(name);
    }
    
    /**
     * Get all registered functions.
     */
    public Map<String, FunctionDef> getAllFunctions() {
        // Returns the live table, so changes made by callers affect later lookups.
        return functions;
    }
    
    /**
     * Register a class.
     */
    public void registerClass(ClassDef classDef) {
        classes.put(classDef.getName(), classDef);
    }
    
    /**
     * Get a class by name.
     */
    public ClassDef getClass(String name) {
        return classes.get(name);
    }
    
    /**
     * Check if a class exists.
     */
    public boolean hasClass(String name) {
        return classes.containsKey(name);
    }
    
    /**
     * Enter a function call context (for stack trace).
     */
    public void enterFunction(String funcName) {
        callStack.push(funcName);
    }
    
    /**
     * Exit a function call context.
     */
    public void exitFunction() {
        // Calling this with an empty stack is a no-op, so unbalanced exits do not throw.
        if (!callStack.isEmpty()) {
            callStack.pop();
        }
    }
    
    /**
     * Get current function name (top of call stack).
     */
    public String getCurrentFunction() {
        return callStack.isEmpty() ? "<global>" : callStack.peek();
    }
    
    /**
     * Get call stack as string for error messages.
     */
    public String getCallStackTrace() {
        StringBuilder sb = new StringBuilder();
        // Lists the innermost call first, then walks outward.
        for (int i = callStack.size() - 1; i >= 0; i--) {
            sb.append("  at ").append(callStack.get(i)).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Set trading context.
     */
    public void setTradingContext(TradingHost context) {
        this.tradingContext = context;
    }
    
    /**
     * Get trading context.
     */
    public TradingHost getTradingContext() {
        return tradingContext;
    }
    
    /**
     * Reset interpreter state for new execution.
     */
    public void reset() {
        // Dropping back to globalScope also discards any pushed local scopes. Functions, classes
        // and constants survive; only clear removes them.
        scope = globalScope;
        globalScope.variables.clear();
        globalScope.variableTypes.clear();
        callStack.clear();
    }
    
    /**
     * Clear all state (variables, functions, classes, constants).
     */
    public void clear() {
        reset();
        functions.clear();
        classes.clear();
        constants.clear();
    }
    
    /**
     * Get debug info: list all variables in current scope chain.
     */
    public String dumpVariables() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Variables ===\n");
        Scope current = scope;
        int level = 0;
        while (current != null) {
            sb.append("Scope ").append(level).append(":\n");
            for (Map.Entry<String, BslValue> entry : current.variables.entrySet()) {
                // Variables created by setVariable without a declaration have no recorded type and
                // are shown as "?".
                String type = current.variableTypes.getOrDefault(entry.getKey(), "?");
                sb.append("  ").append(type).append(" ").append(entry.getKey())
                  .append(" = ").append(entry.getValue().toStr()).append("\n");
            }
            current = current.parent;
            level++;
        }
        return sb.toString();
    }
    
    /**
     * Interface for trading API (implemented by host environment).
     */
    public interface TradingHost {
        // Market info
        String getSymbol();
        int getPeriod();
        double getAsk();
        double getBid();
        double getPoint();
        int getDigits();
        
        // Price series
        double getClose(int shift);
        double getOpen(int shift);
        double getBarHigh(int shift);
        double getBarLow(int shift);
        long getBarTime(int shift);
        long getBarVolume(int shift);
        int getBars();
        
        // Account info
        double getAccountBalance();
        double getAccountEquity();
        double getAccountFreeMargin();
        String getAccountCurrency();
        long getAccountNumber();
        
        // Trading
        long openOrder(String symbol, int cmd, double volume, double price, 
                       int slippage, double stoploss, double takeprofit, String comment, int magic);
        boolean closeOrder(long ticket, double lots, double price, int slippage);
        boolean modifyOrder(long ticket, double price, double stoploss, double takeprofit);
        boolean selectOrder(long ticket);
        boolean selectOrder(int index, int select, int pool);
        boolean deleteOrder(long ticket);
        boolean closeOrderBy(long ticket, int opposite, int slippage);
        int getOrdersTotal();
        int getOrdersHistoryTotal();
        int getOrderType();
        long getOrderTicket();
        String getOrderSymbol();
        int getOrderMagic();
        double getOrderOpenPrice();
        double getOrderClosePrice();
        double getOrderLots();
        double getOrderProfit();
        double getOrderStopLoss();
        double getOrderTakeProfit();
        long getOrderOpenTime();
        long getOrderCloseTime();
        String getOrderComment();
        int getOrderDirection();
        
        // DLL imports
        int callDllFunction(String dllName, String funcName, int handle, Object[] args);
        
        // Indicator buffers
        int createIndicator(String indicator, String symbol, int period, Object[] params);
        boolean readBarBuffer(int buffer, int shift, int count, int offset, double[] out);
        
        // Logging
        void logMessage(String message);
        void showAlert(String message);
        void sendNotification(String message);
        void setComment(String text);
        
        // Errors
        int getLastError();
        void resetLastError();
        
        // Commands
        boolean sendCommand(String symbol, int requestType, int requestId, long strLen, double data);
        
        // File operations
        boolean deleteFile(String filename);
        
        // Levels
        boolean setLevel(String name, int specifier, double data);
        double getLevel(String name, int specifier);
    }
}
