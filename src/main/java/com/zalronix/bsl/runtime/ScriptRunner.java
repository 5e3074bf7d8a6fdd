/*
 * Runs a BSL trading script without a full parser, working on the source text. loadCode cuts out
 * the bodies of OnInit, OnTick and OnDeinit by regex and brace counting. runInit, runTick and
 * runDeinit then split a body on semicolons and pass each piece to executeStatement, which
 * recognises order, print, alert and comment calls by substring. Arguments are turned into values
 * from the TradingData context, and orders go through the shared BSLTradingBridge. The order
 * handlers record their outcome in lastError, which getLastError reads.
 */
package com.zalronix.bsl.runtime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BSL Script Runner
 * Extracts the OnInit/OnTick/OnDeinit blocks of a BSL script and executes
 * their statements against the TradingData context and the BSLTradingBridge.
 * Respects the live trading and Only Long/Short settings.
 */
public class ScriptRunner {
    
    /**
     * Supplies the symbol, prices, inputs, globals and trading permissions that the resolvers and
     * the order checks read.
     */
    private TradingData context;
    /**
     * The process-wide bridge. Every order, print, alert and comment in the script goes through
     * it.
     */
    private BSLTradingBridge bridge;
    
    // Script blocks
    private String onInitCode = "";
    /**
     * An empty string means the block was not found, and the matching run method then does
     * nothing.
     */
    private String onTickCode = "";
    private String onDeinitCode = "";
    
    // Input parameters
    private Map<String, String> inputValues = new LinkedHashMap<>();
    
    // Error state
    private int lastError = 0;
    
    // Script state
    public static final int STATE_NONE = 0;
    public static final int STATE_INIT = 1;
    public static final int STATE_TICK = 2;
    public static final int STATE_DEINIT = 3;
    public static final int STATE_ERROR = 4;
    public static final int STATE_STOPPED = 5;
    
    /**
     * Constructor
     */
    public ScriptRunner(TradingData context) {
        this.context = context;
        // The bridge symbol is set once here, from the context's symbol at construction time.
        this.bridge = BSLTradingBridge.getInstance();
        
        // Set current symbol for bridge
        bridge.setCurrentSymbol(context.getSymbol());
    }
    
    /**
     * Load BSL source code and parse blocks
     */
    public void loadCode(String bslCode) {
        // Parse OnInit block
        onInitCode = findBlock(bslCode, "OnInit");
        
        // Parse OnTick block
        onTickCode = findBlock(bslCode, "OnTick");
        
        // Parse OnDeinit block
        onDeinitCode = findBlock(bslCode, "OnDeinit");
        
        // Parse input parameters
        parseInputs(bslCode);
        
        System.out.println("📝 Parsed BSL code:");
        System.out.println("   OnInit: " + (onInitCode.isEmpty() ? "not found" : "found"));
        System.out.println("   OnTick: " + (onTickCode.isEmpty() ? "not found" : "found"));
        System.out.println("   OnDeinit: " + (onDeinitCode.isEmpty() ? "not found" : "found"));
    }
    
    /**
     * Find function block in BSL code
     */
    private String findBlock(String code, String funcName) {
        // Matches a header such as "void OnTick() {" or "int OnInit(void) {". Only the first match
        // in the source is used.
        Pattern pattern = Pattern.compile(
            "(?:int|void)\\s+" + funcName + "\\s*\\([^)]*\\)\\s*\\{",
            Pattern.MULTILINE
        );
        
        Matcher matcher = pattern.matcher(code);
        if (matcher.find()) {
            // Find matching closing brace
            int start = matcher.end();
            // Starts at 1 for the brace the regex already consumed, and scans until that brace is
            // balanced. For "{ if(x){a;} b; }" the scan stops after the last "}".
            int braceCount = 1;
            int end = start;
            
            while (end < code.length() && braceCount > 0) {
                char c = code.charAt(end);
                if (c == '{') braceCount++;
                if (c == '}') braceCount--;
                end++;
            }
            
            // If the braces never balance before the end of the source, the block counts as not
            // found and "" is returned.
            if (braceCount == 0) {
                return code.substring(start, end - 1).trim();
            }
        }
        
        return "";
    }
    
    /**
     * Scan input parameter declarations in BSL code
     */
    private void parseInputs(String code) {
        // Each match captures the type, name and value of a declaration such as "input double Lots
        // = 0.1;".
        Pattern pattern = Pattern.compile(
            "(?:input|extern)\\s+(\\w+)\\s+(\\w+)\\s*=\\s*([^;]+);",
            Pattern.MULTILINE
        );
        
        Matcher matcher = pattern.matcher(code);
        while (matcher.find()) {
            String type = matcher.group(1);
            String name = matcher.group(2);
            String value = matcher.group(3).trim();
            
            if (context.getInput(name) == null) {
                // Declared values are not applied to the context
            }
        }
    }
    
    /**
     * Run OnInit function
     */
    public int runInit() {
        // Returns 0 both when the block is missing and when it runs, and -1 only when executeBlock
        // throws.
        if (onInitCode.isEmpty()) {
            return 0;
        }
        
        try {
            executeBlock(onInitCode);
            return 0; // Success
        } catch (Exception e) {
            System.err.println("❌ OnInit error: " + e.getMessage());
            return -1; // Failure
        }
    }
    
    /**
     * Run OnTick function
     */
    public void runTick() {
        if (onTickCode.isEmpty()) {
            return;
        }
        
        try {
            executeBlock(onTickCode);
        } catch (Exception e) {
            System.err.println("❌ OnTick error: " + e.getMessage());
            lastError = 4000; // Runtime error
        }
    }
    
    /**
     * Run OnDeinit function
     */
    public void runDeinit(int reason) {
        if (onDeinitCode.isEmpty()) {
            return;
        }
        
        try {
            // The global "reason" is set before the body runs, so statements in OnDeinit can read
            // it.
            context.setGlobal("reason", reason);
            executeBlock(onDeinitCode);
        } catch (Exception e) {
            System.err.println("❌ OnDeinit error: " + e.getMessage());
        }
    }
    
    /**
     * Execute code block statement by statement
     */
    private void executeBlock(String code) {
        // Split by semicolons for simple statement execution
        String[] statements = code.split(";");
        
        // A piece may span several lines, because only semicolons split the code.
        for (String stmt : statements) {
            stmt = stmt.trim();
            // Whole-line "//" comments are removed from a piece, so code on the lines after the
            // comment still runs.
            stmt = stmt.replaceAll("(?m)^\\s*//.*$", "").trim();
            // A piece that was only comments or whitespace is skipped here.
            if (stmt.isEmpty()) {
                continue;
            }
            
            try {
                // One failing statement is logged and the loop goes on, so later statements in the
                // same block still run.
                executeStatement(stmt);
            } catch (Exception e) {
                System.err.println("⚠️ Line error: " + stmt + " -> " + e.getMessage());
            }
        }
    }
    
    /**
     * Execute single statement
     */
    private void executeStatement(String stmt) {
        // Remove trailing comment
        int commentIdx = stmt.indexOf("//");
        // Index 0 never reaches here because executeBlock already removed whole-line comments, so
        // only trailing comments are stripped.
        if (commentIdx > 0) {
            // Branches are tested in order and only the first match runs, so a piece containing
            // both "OrderSend(" and "Print(" is handled as OrderSend. A piece matching none of
            // them, such as an assignment or an if, is silently ignored.
            stmt = stmt.substring(0, commentIdx).trim();
        }
        
        // OrderSend
        if (stmt.contains("OrderSend(")) {
            handleOrderSend(stmt);
        }
        // OrderClose
        else if (stmt.contains("OrderClose(")) {
            handleOrderClose(stmt);
        }
        // OrderModify
        else if (stmt.contains("OrderModify(")) {
            handleOrderModify(stmt);
        }
        // Print
        else if (stmt.contains("Print(")) {
            handlePrint(stmt);
        }
        // Alert
        else if (stmt.contains("Alert(")) {
            handleAlert(stmt);
        }
        // Comment
        else if (stmt.contains("Comment(")) {
            handleComment(stmt);
        }
    }
    
    /**
     * Handle OrderSend()
     * Sends the order through the bridge and records the ticket or error
     */
    private void handleOrderSend(String stmt) {
        // Simplified parsing - extract parameters
        Pattern pattern = Pattern.compile("OrderSend\\s*\\(((?:[^()]|\\(\\))+)\\)");
        // The argument group allows empty inner parentheses, so "Symbol()" stays inside the
        // arguments instead of ending the match.
        Matcher matcher = pattern.matcher(stmt);
        
        if (matcher.find()) {
            String params = matcher.group(1);
            // Arguments are split on every comma, so they map by position to symbol, type, lots,
            // price, slippage, SL, TP and comment.
            String[] parts = params.split(",");
            
            // With fewer than four arguments nothing is sent and lastError is left unchanged.
            if (parts.length >= 4) {
                try {
                    String symbol = resolveString(parts[0].trim());
                    int type = resolveOrderType(parts[1].trim());
                    double lots = resolveDouble(parts[2].trim());
                    double price = resolveDouble(parts[3].trim());
                    // Slippage is read as an integer through resolveOrderType and defaults to 3.
                    // SL and TP default to 0 and the comment to "BSL Robot". For example
                    // OrderSend(Symbol(), OP_BUY, 0.1, Ask) sends type 0 at the current ask with
                    // those defaults.
                    int slippage = parts.length > 4 ? resolveOrderType(parts[4].trim()) : 3;
                    double sl = parts.length > 5 ? resolveDouble(parts[5].trim()) : 0;
                    double tp = parts.length > 6 ? resolveDouble(parts[6].trim()) : 0;
                    String comment = parts.length > 7 ? resolveString(parts[7].trim()) : "BSL Robot";
                    
                    // ============================================
                    // CHECK LIVE TRADING PERMISSION
                    // ============================================
                    if (!context.isLiveTradingAllowed()) {
                        // The checks run in order: live trading, then direction, then bridge
                        // readiness, and the first one that fails sets its code and returns before
                        // anything is sent.
                        System.out.println("⚠️ OrderSend BLOCKED: Live trading not allowed");
                        lastError = 4109;
                        return;
                    }
                    
                    // Check Only Long/Short
                    if ((type == 0 || type == 2) && !context.allowsLong()) {
                        // Buy types 0 and 2 are checked against Long, and sell types 1 and 3
                        // against Short.
                        System.out.println("⚠️ OrderSend BLOCKED: Only Short positions allowed");
                        lastError = 4110;
                        return;
                    }
                    if ((type == 1 || type == 3) && !context.allowsShort()) {
                        System.out.println("⚠️ OrderSend BLOCKED: Only Long positions allowed");
                        lastError = 4110;
                        return;
                    }
                    
                    // Check if bridge is ready
                    if (!bridge.isReady()) {
                        System.out.println("⚠️ OrderSend BLOCKED: Trading bridge not ready");
                        lastError = 4106;
                        return;
                    }
                    
                    // Send order through bridge
                    System.out.println("📤 OrderSend via Bridge:");
                    System.out.println("   Symbol: " + symbol);
                    System.out.println("   Type: " + (type == 0 || type == 2 ? "BUY" : "SELL"));
                    System.out.println("   Volume: " + lots);
                    System.out.println("   Price: " + price);
                    System.out.println("   SL: " + sl + " | TP: " + tp);
                    
                    // All arguments are resolved before the checks run, so resolution errors
                    // surface as code 4000 even when trading would have been blocked.
                    long ticket = bridge.orderSend(symbol, type, lots, price, slippage, sl, tp, comment);
                    
                    // A ticket above zero counts as success. Zero or a negative value takes the
                    // bridge's own error code.
                    if (ticket > 0) {
                        // SUCCESS - Ticket received via bridge
                        System.out.println("✅ OrderSend SUCCESS: Ticket #" + ticket);
                        // The global "_lastTicket" keeps the most recent ticket for later use.
                        context.setGlobal("_lastTicket", ticket);
                        lastError = 0;
                    } else {
                        // FAILED - Error reported by bridge
                        System.out.println("❌ OrderSend FAILED: Error " + bridge.getLastError());
                        lastError = bridge.getLastError();
                    }
                } catch (Exception e) {
                    System.err.println("❌ OrderSend error: " + e.getMessage());
                    lastError = 4000;
                }
            }
        }
    }
    
    /**
     * Handle OrderClose()
     */
    private void handleOrderClose(String stmt) {
        // The argument group stops at the first ")", so an argument that contains parentheses cuts
        // the list short.
        Pattern pattern = Pattern.compile("OrderClose\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(stmt);
        
        if (matcher.find()) {
            String params = matcher.group(1);
            String[] parts = params.split(",");
            
            if (parts.length >= 3) {
                try {
                    // The ticket is parsed as an int through resolveOrderType, so names such as
                    // OP_SELL would map to 0 to 3 here as well.
                    int ticket = resolveOrderType(parts[0].trim());
                    double lots = resolveDouble(parts[1].trim());
                    double price = resolveDouble(parts[2].trim());
                    int slippage = parts.length > 3 ? resolveOrderType(parts[3].trim()) : 3;
                    
                    System.out.println("📤 OrderClose via Bridge: Ticket #" + ticket);
                    
                    // The close is sent as soon as the arguments resolve, without the live-trading
                    // or direction checks that OrderSend applies.
                    boolean success = bridge.orderClose(ticket, lots, price, slippage);
                    
                    if (success) {
                        System.out.println("✅ OrderClose SUCCESS: Ticket #" + ticket);
                        lastError = 0;
                    } else {
                        System.out.println("❌ OrderClose FAILED: Ticket #" + ticket);
                        lastError = bridge.getLastError();
                    }
                } catch (Exception e) {
                    System.err.println("❌ OrderClose error: " + e.getMessage());
                    lastError = 4000;
                }
            }
        }
    }
    
    /**
     * Handle OrderModify()
     */
    private void handleOrderModify(String stmt) {
        Pattern pattern = Pattern.compile("OrderModify\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(stmt);
        
        if (matcher.find()) {
            String params = matcher.group(1);
            String[] parts = params.split(",");
            
            // Requires ticket, price, SL and TP, and any further arguments are ignored.
            if (parts.length >= 4) {
                try {
                    int ticket = resolveOrderType(parts[0].trim());
                    double price = resolveDouble(parts[1].trim());
                    double sl = resolveDouble(parts[2].trim());
                    double tp = resolveDouble(parts[3].trim());
                    
                    System.out.println("📤 OrderModify via Bridge: Ticket #" + ticket);
                    
                    // As with OrderClose, no permission check is made before the bridge call.
                    boolean success = bridge.orderModify(ticket, price, sl, tp);
                    
                    if (success) {
                        System.out.println("✅ OrderModify SUCCESS: Ticket #" + ticket);
                        lastError = 0;
                    } else {
                        System.out.println("❌ OrderModify FAILED: Ticket #" + ticket);
                        lastError = bridge.getLastError();
                    }
                } catch (Exception e) {
                    System.err.println("❌ OrderModify error: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Handle Print()
     */
    private void handlePrint(String stmt) {
        // Only the text inside the first pair of parentheses is used, resolved as one string
        // expression.
        Pattern pattern = Pattern.compile("Print\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(stmt);
        
        if (matcher.find()) {
            String msg = resolveString(matcher.group(1).trim());
            // Send via bridge
            bridge.print(msg);
        }
    }
    
    /**
     * Handle Alert()
     */
    private void handleAlert(String stmt) {
        // With alerts disabled the statement is dropped before it is parsed.
        if (!context.isAlertsEnabled()) {
            return;
        }
        
        Pattern pattern = Pattern.compile("Alert\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(stmt);
        
        if (matcher.find()) {
            String msg = resolveString(matcher.group(1).trim());
            // Send via bridge
            bridge.alert(msg);
        }
    }
    
    /**
     * Handle Comment()
     */
    private void handleComment(String stmt) {
        Pattern pattern = Pattern.compile("Comment\\s*\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(stmt);
        
        if (matcher.find()) {
            String msg = resolveString(matcher.group(1).trim());
            // Send via bridge
            bridge.comment(msg);
        }
    }
    
    // ============ Value Resolvers ============
    
    private String resolveString(String expr) {
        // Tried in order: string literal, Symbol(), Ask, Bid, input name, and finally the text as
        // written. For example "\"hi\"" gives hi, and an unknown name x gives "x".
        expr = expr.trim();
        
        // String literal
        if (expr.startsWith("\"") && expr.endsWith("\"")) {
            // Only the outer quotes are removed, and escapes inside are kept as written.
            return expr.substring(1, expr.length() - 1);
        }
        
        // Function call
        if (expr.equals("Symbol()")) {
            return context.getSymbol();
        }
        
        if (expr.equals("Ask")) {
            return String.valueOf(context.getAsk());
        }
        
        if (expr.equals("Bid")) {
            return String.valueOf(context.getBid());
        }
        
        // Input variable
        Object val = context.getInput(expr);
        if (val != null) {
            return val.toString();
        }
        
        return expr;
    }
    
    /**
     * OP_BUY to OP_SELLLIMIT map to 0 to 3, then an integer literal is tried, then an input of
     * that name with a default of 0. For example "5" gives 5.
     */
    private int resolveOrderType(String expr) {
        expr = expr.trim();
        
        if (expr.equals("OP_BUY")) return 0;
        if (expr.equals("OP_SELL")) return 1;
        if (expr.equals("OP_BUYLIMIT")) return 2;
        if (expr.equals("OP_SELLLIMIT")) return 3;
        
        try {
            return Integer.parseInt(expr);
        } catch (Exception e) {
            return context.getInputInt(expr, 0);
        }
    }
    
    /**
     * Ask, Bid and Point read the context, then a numeric literal is tried, then an input with a
     * default of 0.0. An expression such as "Ask+Point" is none of these, so it is looked up as an
     * input name.
     */
    private double resolveDouble(String expr) {
        expr = expr.trim();
        
        if (expr.equals("Ask")) {
            return context.getAsk();
        }
        
        if (expr.equals("Bid")) {
            return context.getBid();
        }
        
        if (expr.equals("Point")) {
            return context.getPoint();
        }
        
        try {
            return Double.parseDouble(expr);
        } catch (Exception e) {
            return context.getInputDouble(expr, 0.0);
        }
    }
    
    // ============ Getters ============
    
    public int getLastError() {
        // Holds the result of the last order call that set it: 0 after a success, a bridge code
        // after a rejected call, or a code set by this class.
        return lastError;
    }
    
    /**
     * Resets the code to 0. Order calls also reset it when they succeed.
     */
    public void clearError() {
        lastError = 0;
    }
}
