/*
 * Rewrites M5 source text into BSL source through a fixed chain of string and regular-expression
 * passes driven by convert, each pass taking the whole text and returning the rewritten text to
 * the next. The order matters: line endings and file extensions are normalized first, then
 * preprocessor blocks, includes, macros, enums, trading objects, structs and classes are
 * flattened, and the API-renaming and cleanup passes run last on the flattened text. The passes
 * share static state: convertUserStructs fills structDefinitions and structInstances for
 * resolveStructMemberAccess, pass3_detectIndicatorHandles fills handleMap, and counters record
 * what was converted. convert clears all of it at the start of each call, so getConversionReport
 * describes only the most recent conversion, and two conversions running at once would share the
 * same tables.
 */
package com.zalronix.bsl.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MQL5ToBSLConverter — konwerter kodu M5 (MQL5) → BSL (C-like).
 * Obsługa: handle-based indicators, position functions,
 * constants, predefined variables, OOP (structs, classes, preprocessor, macros).
 * Konwersja polega na reorganizacji wywołań i zmianie nazw API.
 */
public class MQL5ToBSLConverter {

    /**
     * Maps each indicator handle variable to the text of the call that created it; only its size
     * is read, for the header note in convert and for the report.
     */
    private static Map<String, String> handleMap = new LinkedHashMap<>();
    /**
     * Maps a struct name to its fields (field name to declared type). Insertion order is kept so
     * the flattened variables come out in declaration order, and a derived struct can copy its
     * base entry when the base was defined earlier in the text.
     */
    private static Map<String, Map<String, String>> structDefinitions = new LinkedHashMap<>();
    /**
     * Maps an instance variable name to its struct name, recorded when a declaration is flattened;
     * a second instance with the same name replaces the first entry, so member access is resolved
     * against the later struct.
     */
    private static Map<String, String> structInstances = new LinkedHashMap<>();
    /**
     * Counters for the report; convert resets each one, and getConversionReport prints each only
     * when it is greater than zero.
     */
    private static int preprocessorCount = 0;
    private static int macroFuncCount = 0;
    private static int structCount = 0;
    private static int classCount = 0;
    /**
     * Cleared by convert; getConversionReport prints a Warnings section only when this list is
     * non-empty.
     */
    private static List<String> warnings = new ArrayList<>();

    public static String convert(String code) {
        // Null or blank input returns an error comment before the static state is reset, so a
        // report requested afterwards still shows the counts of the previous conversion.
        if (code == null || code.trim().isEmpty())
            return "// Error: Empty input code";

        // Every pass below writes to these static tables, so they are cleared before the first
        // pass runs.
        handleMap.clear(); structDefinitions.clear(); structInstances.clear();
        warnings.clear(); preprocessorCount = 0; macroFuncCount = 0;
        structCount = 0; classCount = 0;

        // Detection reads the raw input, before convertEventHandlers renames OnStart, so a script
        // is still reported as a script.
        String detectedType = detectFileType(code);

        StringBuilder sb = new StringBuilder();
        sb.append("//+------------------------------------------------------------------+\n");
        sb.append("//| Converted from M5 to BSL                                       |\n");
        sb.append("//| Conversion: Automatic by BSL Editor v3.4                         |\n");
        // String.format of an empty string with width 54 always gives 54 spaces, so the length of
        // this header line changes with the length of the type name.
        sb.append("//| Type: " + detectedType.toUpperCase() + String.format("%54s", "") + "|\n");
        sb.append("//+------------------------------------------------------------------+\n\n");

        // Many later patterns and every split use a bare \n, so CRLF and lone CR endings are
        // turned into \n first.
        code = code.replace("\r\n", "\n").replace("\r", "\n");
        // This is plain substring replacement, so the extensions change everywhere, including
        // inside strings and comments. convertIncludes relies on it, because it looks for library
        // includes that already end in .bsh.
        code = code.replace(".mq5", ".bsl").replace(".mqh", ".bsh").replace(".ex5", ".bsx");

        // Conditional blocks are flattened before anything else, so later passes see their first
        // branches as ordinary code and their else branches as comments.
        code = processPreprocessorConditionals(code);
        code = convertIncludes(code);
        code = convertMacroFunctions(code);
        code = convertEnums(code);
        code = convertCTrade(code);
        code = convertCPositionInfo(code);
        // Structs are flattened before classes and before member access is resolved.
        // resolveStructMemberAccess reads the tables this step fills, and it also rewrites access
        // inside the functions that convertUserClasses extracts.
        code = convertUserStructs(code);
        code = convertUserClasses(code);
        code = resolveStructMemberAccess(code);

        // Only records handles in handleMap; the text passes through unchanged.
        pass3_detectIndicatorHandles(code);

        // Position functions are handled before constants, so POSITION_TYPE_BUY and
        // POSITION_TYPE_SELL are already OP_ names when convertConstants runs.
        code = pass4_convertPositionFunctions(code);
        // pass5 turns _Symbol into Symbol() before pass6 runs, so calls written with _Symbol also
        // match pass6's literal SymbolInfoDouble(Symbol(), ...) forms.
        code = pass5_convertPredefinedVariables(code);
        code = pass6_convertSymbolInfoFunctions(code);
        code = pass7_convertAccountFunctions(code);
        code = convertConstants(code);
        code = convertTypeModifiers(code);
        code = convertInputGroups(code);
        code = convertEventHandlers(code);

        // END cleanup — class/struct method sanitizacja
        code = cleanupOOPConstructs(code);

        // FINAL cleanup — typowe edge-case błędy po całym conversion pipeline
        code = fixCommonIssues(code);

        // The count is the number of distinct handle names recorded by pass3; the handle
        // declarations themselves stay in the code.
        if (handleMap.size() > 0) {
            sb.append("// Note: ").append(handleMap.size())
              .append(" indicator handle(s) detected \u2014 executed natively by BSL Engine (CopyBuffer supported)\n\n");
        }
        sb.append(code);
        return sb.toString();
    }

    /**
     * The checks run in order and the first hit wins. They use plain substring search, which also
     * matches text inside comments and strings. Indicator markers take priority, so code
     * containing both OnCalculate and CTrade is reported as "indicator", and code with none of the
     * markers is "unknown".
     */
    public static String detectFileType(String code) {
        if (code.contains("#property indicator_") || code.contains("OnCalculate") ||
            code.contains("IndicatorSetString") || code.contains("SetIndexBuffer")) return "indicator";
        if (code.contains("CTrade") || code.contains("OrderSend") || code.contains("PositionSelect"))
            return "expert";
        if (code.contains("OnStart")) return "script";
        return "unknown";
    }

    // =====================================================================
    // OOP mode - Preprocessor, Macros, Structs, Classes, Members
    // =====================================================================

    private static String processPreprocessorConditionals(String code) {
        // Each pass resolves only the first innermost block it finds, so at most 20 blocks in the
        // whole text are resolved this way. Any directive left after that, or one without a
        // partner, is handled by the plain replacements after the loop.
        for (int pass = 0; pass < 20; pass++) {
            boolean found = false;
            // The groups are: 1 the directive with its name, 2 the name, 3 the first branch, 4
            // #else, 5 the else branch, 6 #endif. The negative lookahead stops a branch at any
            // inner #ifdef, #ifndef or #endif not yet turned into a [BSL] marker, which makes the
            // match innermost-first. DOTALL lets branches span lines.
            Pattern p = Pattern.compile(
                "(#ifn?def\\s+(\\w+))\\s*\\n" +
                "((?:(?!(?<!\\[BSL\\] )(?:#ifn?def|#endif)).)*?)" +
                "(?:(#else)\\s*\\n" +
                "((?:(?!(?<!\\[BSL\\] )(?:#ifn?def|#endif)).)*?))?" +
                "(?<!\\[BSL\\] )(#endif)",
                Pattern.DOTALL);
            Matcher m = p.matcher(code);
            // Only the first match is replaced per pass, because the splice below shifts every
            // later offset and the matcher cannot carry on over the changed text.
            if (m.find()) {
                found = true;
                preprocessorCount++;
                String directive = m.group(1).trim();
                String defName = m.group(2);
                // Both #ifdef and #ifndef keep their first branch as live code and comment out the
                // else branch, whether or not the name is defined. For "#ifdef
                // DBG\nPrint(1);\n#else\nPrint(2);\n#endif" the result is "// [BSL] #ifdef DBG
                // (resolved)", "Print(1);", "// [BSL] #else DBG:", "// Print(2);" and "// [BSL]
                // #endif".
                String trueBranch = m.group(3) != null ? m.group(3).trim() : "";
                String elseBranch = m.group(5) != null ? m.group(5).trim() : "";
                StringBuilder replacement = new StringBuilder();
                // The marker has " (resolved)" after the name, so the opening pattern's \s*\n
                // check fails on it and it cannot be matched again; the [BSL] lookbehind stops the
                // closing marker from ending a later match.
                replacement.append("// [BSL] ").append(directive).append(" (resolved)\n");
                if (!trueBranch.isEmpty()) {
                    replacement.append(trueBranch).append("\n");
                }
                if (!elseBranch.isEmpty()) {
                    replacement.append("// [BSL] #else ").append(defName).append(":\n");
                    // Blank lines of the else branch are dropped, and every other line is prefixed
                    // with "// " and keeps its own indentation.
                    for (String line : elseBranch.split("\n")) {
                        if (!line.trim().isEmpty())
                            replacement.append("// ").append(line).append("\n");
                    }
                }
                replacement.append("// [BSL] #endif\n");
                // The text is rebuilt around the match, and on the next pass the pattern is
                // matched again from the start, so an outer block is found once its inner blocks
                // have become markers.
                code = code.substring(0, m.start()) + replacement.toString() + code.substring(m.end());
            }
            if (!found) break;
        }
        // Leftover directives become markers that no longer carry their names; the #endif form
        // also takes an optional newline and always writes one.
        code = code.replaceAll("#ifdef\\s+\\w+\\s*\\n", "// [BSL] #ifdef\n");
        code = code.replaceAll("#ifndef\\s+\\w+\\s*\\n", "// [BSL] #ifndef\n");
        code = code.replaceAll("#else\\s*\\n", "// [BSL] #else\n");
        code = code.replaceAll("#endif\\s*\\n?", "// [BSL] #endif\n");
        return code;
    }

    private static String convertMacroFunctions(String code) {
        // Only function-like macros are rewritten. The parameter list must be non-empty and the
        // body must sit on the same line after spaces or tabs, with MULTILINE letting $ end it at
        // the line break. Object-like #define lines are left as they are.
        Pattern p = Pattern.compile("#define\\s+(\\w+)\\s*\\(([^)]+)\\)[ \\t]+(.+?)\\s*$", Pattern.MULTILINE);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            macroFuncCount++;
            String macroName = m.group(1);
            String macroParams = m.group(2);
            String macroBody = m.group(3);
            String[] params = macroParams.split("\\s*,\\s*");
            String bslType = "double";
            // The return and parameter type is string when the body holds a double quote or the
            // word String, otherwise double. For "#define SQR(x) x*x" the output is the comment
            // "// Macro SQR → function" followed by "double SQR(double x) { return x*x; }".
            if (macroBody.contains("\"") || macroBody.contains("String")) bslType = "string";
            StringBuilder func = new StringBuilder();
            func.append("// Macro ").append(macroName).append(" \u2192 function\n");
            func.append(bslType).append(" ").append(macroName).append("(");
            for (int i = 0; i < params.length; i++) {
                if (i > 0) func.append(", ");
                String param = params[i].trim();
                // A parameter that already contains a space is treated as already typed and copied
                // unchanged; a bare name gets the guessed type.
                func.append(param.contains(" ") ? param : bslType + " " + param);
            }
            func.append(") { return ").append(macroBody).append("; }");
            // quoteReplacement keeps a $ or \ in the macro body from being read as a group
            // reference by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(func.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String convertUserStructs(String code) {
        // The body is [^}]+, so only structs without any inner brace match, and a struct with
        // method bodies is left to other passes. An optional single base name after a colon, with
        // or without public, is captured.
        Pattern p = Pattern.compile("struct\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{([^}]+)\\}\\s*;", Pattern.DOTALL);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            structCount++;
            String structName = m.group(1);
            String baseName = m.group(2);
            String body = m.group(3);
            Map<String, String> fields = parseMembers(body);
            // Base fields are merged only when the base struct was already defined earlier in the
            // text. The base fields come first, and a field of the same name in the derived struct
            // replaces the type but keeps the base position.
            if (baseName != null && structDefinitions.containsKey(baseName)) {
                Map<String, String> merged = new LinkedHashMap<>(structDefinitions.get(baseName));
                merged.putAll(fields);
                fields = merged;
            }
            structDefinitions.put(structName, fields);
            // The definition itself is replaced by a one-line comment; its fields live on only in
            // structDefinitions.
            m.appendReplacement(sb, Matcher.quoteReplacement("// struct " + structName + " (flattened)\n"));
        }
        m.appendTail(sb);
        code = sb.toString();

        // Instances are flattened only after every definition has been recorded, one struct at a
        // time over the whole text, so a declaration may stand before or after its struct
        // definition.
        for (Map.Entry<String, Map<String, String>> entry : structDefinitions.entrySet()) {
            String structName = entry.getKey();
            Map<String, String> fields = entry.getValue();
            // Matches a declaration at line start of the form Name var; or Name var[N]; with a
            // digit size, and captures the leading whitespace as indent. Declarations with
            // initializers, several names or a non-digit size are not matched.
            Pattern instPat = Pattern.compile("^(\\s*)" + Pattern.quote(structName) + "\\s+(\\w+)(\\s*\\[\\d+\\])?\\s*;", Pattern.MULTILINE);
            Matcher instMatcher = instPat.matcher(code);
            StringBuffer sb2 = new StringBuffer();
            while (instMatcher.find()) {
                String indent = instMatcher.group(1);
                String instName = instMatcher.group(2);
                String arrSuffix = instMatcher.group(3);
                structInstances.put(instName, structName);
                StringBuilder repl = new StringBuilder();
                repl.append(indent).append("// ").append(structName).append(" ").append(instName).append(" (struct instance)\n");
                // Each field becomes its own variable named instance_field. For "struct P { double
                // x; int n; };" and "P pt;" the output is "// P pt (struct instance)", "double
                // pt_x = 0;" and "int pt_n = 0;". An array instance "P pts[4];" gives "double
                // pts_x[4];" and "int pts_n[4];" with no initializer.
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    repl.append(indent).append(field.getValue()).append(" ").append(instName)
                        .append("_").append(field.getKey());
                    if (arrSuffix != null) repl.append(arrSuffix);
                    else repl.append(" = ").append(getDefault(field.getValue()));
                    repl.append(";\n");
                }
                instMatcher.appendReplacement(sb2, Matcher.quoteReplacement(repl.toString()));
            }
            instMatcher.appendTail(sb2);
            code = sb2.toString();
        }
        return code;
    }

    /**
     * Reads a struct body one line at a time and returns field name to type, in order. It skips
     * lines that are blank, start a comment, are access labels, or hold both parentheses
     * (methods), and it removes a trailing // comment and every semicolon.
     */
    private static Map<String, String> parseMembers(String body) {
        Map<String, String> members = new LinkedHashMap<>();
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("/*")) continue;
            if (line.matches("(public|private|protected):")) continue;
            if (line.contains("(") && line.contains(")")) continue;
            int idx = line.indexOf("//");
            if (idx >= 0) line = line.substring(0, idx).trim();
            line = line.replace(";", "").trim();
            if (line.isEmpty()) continue;
            // The first word is the type and the rest is split on commas; each name is cut at [ or
            // =, so "int a, b[10];" records both a and b as int and the array size is not kept. A
            // remainder that still holds a space, as after "const int x;", fails the \w+ check and
            // is not recorded.
            String[] parts = line.split("\\s+", 2);
            if (parts.length >= 2) {
                for (String v : parts[1].split(",")) {
                    String n = v.trim().split("[\\[=]")[0].trim();
                    if (!n.isEmpty() && n.matches("\\w+")) members.put(n, parts[0]);
                }
            }
        }
        return members;
    }

    private static String getDefault(String cppType) {
        // Type names are compared in lower case. string, bool and color have their own defaults,
        // and every other type, double and int included, starts at 0.
        switch (cppType.toLowerCase()) {
            case "string": return "\"\"";
            case "bool": return "false";
            case "color": return "clrNone";
            default: return "0";
        }
    }

    private static String convertUserClasses(String code) {
        // Matches a class header followed, after an optional base, by an opening brace, so forward
        // declarations are left alone.
        Pattern p = Pattern.compile("class\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{");
        Matcher m = p.matcher(code);
        while (m.find()) {
            String className = m.group(1);
            // Classes whose names start with these library prefixes are skipped before classCount
            // is incremented, so they are not counted.
            if (className.startsWith("CTrade") || className.startsWith("CPosition") ||
                className.startsWith("CSymbol") || className.startsWith("CAccount") ||
                className.startsWith("COrder")  || className.startsWith("CDeal")) continue;
            classCount++;
            int braceStart = m.end() - 1;
            // The class body runs from the header's brace to its matching brace. If no matching
            // brace is found, the loop stops and this class and any later ones stay unconverted.
            int braceEnd = findMatchingBrace(code, braceStart);
            if (braceEnd < 0) break;
            String classBody = code.substring(braceStart + 1, braceEnd);
            String extracted = extractMethods(className, classBody);
            // Whitespace and one optional ';' after the closing brace are consumed, so the usual
            // "};" leaves nothing behind.
            int afterBrace = braceEnd + 1;
            while (afterBrace < code.length() && Character.isWhitespace(code.charAt(afterBrace))) afterBrace++;
            if (afterBrace < code.length() && code.charAt(afterBrace) == ';') afterBrace++;
            code = code.substring(0, m.start()) + "// class " + className + " (converted to functions)\n" +
                   extracted + "\n" + code.substring(afterBrace);
            // The text has changed, so a fresh matcher restarts from the beginning. The marker
            // written in place of the header has "(" after the name instead of "{", so it is not
            // matched again. A skipped library class is found again on each restart and skipped
            // again.
            m = p.matcher(code);
        }
        return code;
    }

    private static String extractMethods(String className, String classBody) {
        StringBuilder result = new StringBuilder();
        // Access labels standing alone on a line are blanked first, so they do not end up among
        // the copied lines.
        String cleanBody = classBody.replaceAll("(?m)^\\s*(public|private|protected)\\s*:\\s*$", "");
        // A method needs a one-word return type (absent for constructors and destructors), a name,
        // and a parameter list without nested parentheses, optionally followed by const, then '{'.
        Pattern mp = Pattern.compile("(?:(\\w+)\\s+)?(~?\\w+)\\s*\\(([^)]*)\\)\\s*(?:const)?\\s*\\{");
        Matcher mm = mp.matcher(cleanBody);
        int lastEnd = 0;
        boolean hasConstructor = false;
        while (mm.find()) {
            // Text between the previous method and this one, such as field declarations, is copied
            // out one trimmed line at a time, so it becomes top-level declarations next to the
            // functions.
            String before = cleanBody.substring(lastEnd, mm.start()).trim();
            if (!before.isEmpty()) {
                for (String l : before.split("\n")) {
                    l = l.trim();
                    if (!l.isEmpty() && !l.matches("(public|private|protected):")) {
                        result.append(l).append("\n");
                    }
                }
            }
            String retType = mm.group(1);
            String methodName = mm.group(2);
            String params = mm.group(3);
            // The match ends with the body's opening brace, so end minus one is its index. If the
            // body never closes, extraction stops, and the text from the previous method's end
            // onward is copied below as plain lines.
            int mBraceStart = mm.end() - 1;
            int mBraceEnd = findMatchingBrace(cleanBody, mBraceStart);
            if (mBraceEnd < 0) break;
            String methodBody = cleanBody.substring(mBraceStart + 1, mBraceEnd);
            // Methods become free functions named Class_method, with this. and this-> removed; the
            // constructor becomes Class_Create, which "new Class(...)" calls, and the destructor
            // gets a marker comment instead. For example, in class CA, "double Get() { return
            // this.v; }" becomes "double CA_Get() {" with the body " return v; " and a closing "}".
            if (!methodName.equals(className) && !methodName.startsWith("~")) {
                result.append(retType).append(" ").append(className).append("_").append(methodName)
                      .append("(").append(params).append(") {\n");
                result.append(methodBody.replace("this.", "").replace("this->", "")).append("\n}\n\n");
            } else if (methodName.equals(className)) {
                hasConstructor = true;
                result.append("void ").append(className).append("_Create(").append(params).append(") {\n");
                result.append(methodBody.replace("this.", "").replace("this->", "")).append("\n}\n\n");
            } else {
                result.append("// ").append(className).append(" destructor skipped\n");
            }
            lastEnd = mBraceEnd + 1;
            // Limiting the region to the text after this body makes the next search skip
            // everything inside it, so a statement like "if (x) {" in a method is never taken for
            // a method. Setting the region also resets the matcher, so find starts at lastEnd.
            mm.region(lastEnd, cleanBody.length());
        }
        // Text after the last method body, often trailing fields, is copied the same way.
        for (String l : cleanBody.substring(lastEnd).trim().split("\n")) {
            l = l.trim();
            if (!l.isEmpty() && !l.matches("(public|private|protected):")) {
                result.append(l).append("\n");
            }
        }
        // A class without a constructor still gets the Class_Create that "new Class()" calls.
        if (!hasConstructor) result.append("void ").append(className).append("_Create() {}\n");
        return result.toString();
    }

    /**
     * Rewrites access to every recorded struct instance into the flattened names, so "pt.x"
     * becomes "pt_x" and "pts[i].x" becomes "pts_x[i]". In the dotted form the \b after the quoted
     * name keeps a rewrite for field x from touching pt.xy. The index may not contain ']'.
     */
    private static String resolveStructMemberAccess(String code) {
        for (Map.Entry<String, String> inst : structInstances.entrySet()) {
            String instName = inst.getKey();
            String structName = inst.getValue();
            Map<String, String> fields = structDefinitions.get(structName);
            if (fields == null) continue;
            for (String fieldName : fields.keySet()) {
                code = Pattern.compile("\\b" + Pattern.quote(instName + "." + fieldName) + "\\b").matcher(code)
                        .replaceAll(Matcher.quoteReplacement(instName + "_" + fieldName));
                Pattern arrPat = Pattern.compile("\\b" + Pattern.quote(instName) + "\\[([^\\]]+)\\]\\." + Pattern.quote(fieldName));
                code = arrPat.matcher(code).replaceAll(instName + "_" + fieldName + "[$1]");
            }
        }
        return code;
    }

    private static String cleanupOOPConstructs(String code) {
        // Object creation becomes a call of the Class_Create function that extractMethods writes,
        // so "new CA(1)" becomes "CA_Create(1)"; an argument with its own parentheses ends the
        // match at the first ')'.
        code = Pattern.compile("new\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(code).replaceAll("$1_Create($2)");
        // delete statements are kept only as comments.
        code = Pattern.compile("delete\\s+(\\w+)\\s*;").matcher(code).replaceAll("// delete $1;");
        code = code.replace("this.", "").replace("this->", "");
        // This runs after the this-> removal, so only other arrow accesses are turned into dots
        // here.
        code = code.replace("->", ".");
        // Every sizeof becomes the literal 8, whatever its argument, with the original argument
        // kept in a comment.
        code = Pattern.compile("sizeof\\s*\\(([^)]+)\\)").matcher(code).replaceAll("8 /* sizeof($1) */");
        // Template headers are dropped up to the first '>', together with an optional following
        // newline, and replaced by a comment line.
        code = Pattern.compile("template\\s*<[^>]*>\\s*\\n?").matcher(code).replaceAll("// template removed\n");
        return code;
    }

    // Returns the index of the brace closing the one at start, skipping comments and strings; -1 if none
    private static int findMatchingBrace(String code, int start) {
        // Depth starts at 1 because start holds the opening brace; the result is the index where
        // depth returns to 0, so nested braces in between are passed over.
        int depth = 1;
        boolean inSL = false, inML = false, inString = false;
        for (int i = start + 1; i < code.length(); i++) {
            char c = code.charAt(i);
            char prev = i > 0 ? code.charAt(i - 1) : '\0';
            char next = i + 1 < code.length() ? code.charAt(i + 1) : '\0';
            if (inSL) { if (c == '\n') inSL = false; continue; }
            if (inML) { if (c == '/' && prev == '*') inML = false; continue; }
            if (c == '/' && next == '/') { inSL = true; continue; }
            if (c == '/' && next == '*') { inML = true; continue; }
            // A quote preceded by a backslash does not toggle the string state, so an escaped
            // quote stays inside the string and braces in string text are not counted.
            if (c == '"' && prev != '\\') { inString = !inString; continue; }
            if (inString) continue;
            if (c == '{') depth++;
            if (c == '}') { depth--; if (depth == 0) return i; }
        }
        return -1;
    }

    // =====================================================================
    // PASS 1: Include'y i enumy
    // =====================================================================

    private static String convertIncludes(String code) {
        // The standard trading includes are commented out. The patterns look for .bsh because
        // convert has already renamed .mqh to .bsh, while the comment text names the .mqh file. In
        // the replacement, four backslashes in the Java literal produce one backslash in the
        // output.
        code = Pattern.compile("#include\\s*<Trade\\\\Trade\\.bsh>\\s*\\n?").matcher(code)
                .replaceAll("// #include <Trade\\\\Trade.mqh> removed (use OrderSend directly)\n");
        code = Pattern.compile("#include\\s*<Trade\\\\PositionInfo\\.bsh>\\s*\\n?").matcher(code)
                .replaceAll("// #include <Trade\\\\PositionInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\SymbolInfo\\.bsh>\\s*\\n?").matcher(code)
                .replaceAll("// #include <Trade\\\\SymbolInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\AccountInfo\\.bsh>\\s*\\n?").matcher(code)
                .replaceAll("// #include <Trade\\\\AccountInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\OrderInfo\\.bsh>\\s*\\n?").matcher(code)
                .replaceAll("// #include <Trade\\\\OrderInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<Trade\\\\DealInfo\\.bsh>\\s*\\n?").matcher(code)
                .replaceAll("// #include <Trade\\\\DealInfo.mqh> removed\n");
        code = Pattern.compile("#include\\s*<([^>]+)\\.mqh>").matcher(code)
                .replaceAll("#include <$1.bsh>");
        code = Pattern.compile("#include\\s*\"([^\"]+)\\.mqh\"").matcher(code)
                .replaceAll("#include \"$1.bsh\"");
        return code;
    }

    private static String convertEnums(String code) {
        // Only named enums whose body holds no '}' are matched. Each becomes a comment line plus
        // one #define per member, and the enum name is no longer a type.
        Pattern p = Pattern.compile("enum\\s+(\\w+)\\s*\\{([^}]+)\\}\\s*;", Pattern.DOTALL);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String enumName = m.group(1);
            String enumBody = m.group(2).trim();
            StringBuilder replacement = new StringBuilder();
            replacement.append("// enum ").append(enumName).append(" (constants)\n");
            // A member without a value counts on from the last value. After an explicit integer,
            // the next member gets that integer plus one; after a value that is not a plain
            // integer, the counter just moves up by one. For "enum E { A, B = 5, C };" the output
            // defines A as 0, B as 5 and C as 6.
            int counter = 0;
            // Members are split on commas rather than lines, so one element can span several lines
            // together with the comments around it.
            for (String line : enumBody.split(",")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int cidx = line.indexOf("//");
                String comment = "";
                // Removes each // comment from the element up to its line end; only the last one
                // removed is kept and appended to the #define.
                while (cidx >= 0) {
                    int eol = line.indexOf('\n', cidx);
                    if (eol < 0) eol = line.length();
                    comment = " " + line.substring(cidx, eol).trim();
                    line = (line.substring(0, cidx) + line.substring(eol)).trim();
                    cidx = line.indexOf("//");
                }
                if (line.isEmpty()) continue;
                if (line.contains("=")) {
                    String[] parts = line.split("=", 2);
                    replacement.append("#define ").append(parts[0].trim()).append(" ").append(parts[1].trim()).append(comment).append("\n");
                    // Integer.parseInt throws on values such as 0x10, 1<<2 or another constant's
                    // name; the exception is caught and counting simply goes on by one.
                    try { counter = Integer.parseInt(parts[1].trim()) + 1; } catch (Exception ignore) { counter++; }
                } else {
                    replacement.append("#define ").append(line).append(" ").append(counter).append(comment).append("\n");
                    counter++;
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // =====================================================================
    // PASS 2: Obiekty OOP (CTrade, CPositionInfo)
    // =====================================================================

    private static String convertCTrade(String code) {
        // A CTrade declaration becomes a comment, so the object name no longer exists in the
        // output; its calls are rewritten just below.
        code = Pattern.compile("CTrade\\s+(\\w+)\\s*;\\s*\\n?").matcher(code)
                .replaceAll("// CTrade $1 -> direct calls\n");
        // This matches any receiver, not only CTrade objects, and the receiver is discarded.
        // Buy/Sell(volume, symbol, price, sl, tp, comment) go to OrderSend's own places, so
        // "trade.Buy(0.1)" becomes "OrderSend(Symbol(), OP_BUY, 0.1, Ask, 3, 0, 0, "", 0)".
        // The arguments may hold calls one level deep.
        code = Pattern.compile("(\\w+)\\.Buy\\s*\\(\\s*((?:[^()]|\\([^()]*\\))+)\\)").matcher(code)
                .replaceAll(m -> Matcher.quoteReplacement(ctradeOrderSend(m.group(2), "OP_BUY", "Ask")));
        // Same as Buy, with OP_SELL and Bid as the market price.
        code = Pattern.compile("(\\w+)\\.Sell\\s*\\(\\s*((?:[^()]|\\([^()]*\\))+)\\)").matcher(code)
                .replaceAll(m -> Matcher.quoteReplacement(ctradeOrderSend(m.group(2), "OP_SELL", "Bid")));
        // The single argument becomes OrderClose's first argument. The lots are written as
        // OrderLots(), and the price is chosen at run time from OrderType(): Bid for a buy and Ask
        // otherwise.
        code = Pattern.compile("(\\w+)\\.PositionClose\\s*\\(\\s*((?:[^()]|\\([^()]*\\))+)\\)").matcher(code)
                .replaceAll("OrderClose($2, OrderLots(), OrderType() == OP_BUY ? Bid : Ask, 3)");
        // Takes exactly three arguments, and the first two may not contain a comma. They become
        // OrderModify's first and third arguments, with OrderOpenPrice() as the price and 0 at the
        // end.
        code = Pattern.compile("(\\w+)\\.PositionModify\\s*\\(\\s*([^,]+),\\s*([^,]+),\\s*([^)]+)\\s*\\)").matcher(code)
                .replaceAll("OrderModify($2, OrderOpenPrice(), $3, $4, 0)");
        return code;
    }

    /** One CTrade Buy/Sell argument list as OrderSend; a missing or NULL symbol is the chart's. */
    private static String ctradeOrderSend(String args, String op, String marketPrice) {
        // Splits on commas only at parenthesis depth zero, so "NormalizeDouble(p, 5)" stays one
        // argument.
        List<String> a = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < args.length(); i++) {
            char c = args.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { a.add(args.substring(from, i).trim()); from = i + 1; }
        }
        a.add(args.substring(from).trim());
        String symbol = a.size() > 1 && !a.get(1).equals("NULL") ? a.get(1) : "Symbol()";
        // A price of 0 or 0.0, or no price at all, falls back to the market price. A missing stop
        // loss or take profit becomes 0, and a missing comment becomes "". For "t.Sell(0.2, NULL,
        // 0, sl, tp)" the result is OrderSend(Symbol(), OP_SELL, 0.2, Bid, 3, sl, tp, "", 0).
        return "OrderSend(" + symbol + ", " + op + ", " + a.get(0) + ", " + (a.size() > 2 && !a.get(2).matches("0(\\.0*)?") ? a.get(2) : marketPrice)
                + ", 3, " + (a.size() > 3 ? a.get(3) : "0") + ", " + (a.size() > 4 ? a.get(4) : "0") + ", "
                + (a.size() > 5 ? a.get(5) : "\"\"") + ", 0)";
    }

    private static String convertCPositionInfo(String code) {
        // Declarations of the three info classes become comments; the getter calls below then lose
        // their receiver.
        code = Pattern.compile("CPositionInfo\\s+(\\w+)\\s*;\\s*\\n?").matcher(code)
                .replaceAll("// CPositionInfo $1 -> direct calls\n");
        code = Pattern.compile("CSymbolInfo\\s+(\\w+)\\s*;\\s*\\n?").matcher(code)
                .replaceAll("// CSymbolInfo $1 -> direct calls\n");
        code = Pattern.compile("CAccountInfo\\s+(\\w+)\\s*;\\s*\\n?").matcher(code)
                .replaceAll("// CAccountInfo $1 -> direct calls\n");
        // These getters match any word receiver followed by the method name and empty parentheses,
        // not only CPositionInfo objects, so "x.Symbol()" on any object becomes "OrderSymbol()".
        code = Pattern.compile("(\\w+)\\.Volume\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderLots()");
        code = Pattern.compile("(\\w+)\\.PriceOpen\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderOpenPrice()");
        code = Pattern.compile("(\\w+)\\.PriceCurrent\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderClosePrice()");
        code = Pattern.compile("(\\w+)\\.StopLoss\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderStopLoss()");
        code = Pattern.compile("(\\w+)\\.TakeProfit\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderTakeProfit()");
        code = Pattern.compile("(\\w+)\\.Profit\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderProfit()");
        code = Pattern.compile("(\\w+)\\.Ticket\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderTicket()");
        code = Pattern.compile("(\\w+)\\.PositionType\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderType()");
        code = Pattern.compile("(\\w+)\\.Symbol\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderSymbol()");
        code = Pattern.compile("(\\w+)\\.Magic\\s*\\(\\s*\\)").matcher(code).replaceAll("OrderMagicNumber()");
        return code;
    }

    // =====================================================================
    // PASS 3: Inwentaryzacja handle-based indicator functions
    // =====================================================================

    /**
     * Wykrywa wywołania indicator functions z handle i mapuje je do handleMap.
     * Funkcja tylko rejestruje handle mapping do raportu.
     */
    private static void pass3_detectIndicatorHandles(String code) {
        // Wykryj: int handle = iFunction(params);
        Pattern hp = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(i[A-Z]\\w+)\\s*\\(([^;]+)\\)\\s*;");
        Matcher hm = hp.matcher(code);
        // Only declarations of the form "int name = iName(...);", with an upper-case letter after
        // the i, are recorded. The parameters run to the last ')' before the ';'. A handle name
        // declared twice is counted once.
        while (hm.find()) {
            String handleName = hm.group(1);
            String iFuncName = hm.group(2);
            String iFuncParams = hm.group(3).trim();
            handleMap.put(handleName, iFuncName + "(" + iFuncParams + ")");
        }
    }

    // =====================================================================
    // PASS 4: Pozycje — PositionSelect → OrderSelect + PositionGet* → Order*
    // =====================================================================

    private static String pass4_convertPositionFunctions(String code) {
        // PositionsTotal() → OrdersTotal()
        code = code.replace("PositionsTotal()", "OrdersTotal()");

        // PositionSelect("symbol") → PositionSelectBySymbol("symbol"), a function added to the
        // output that selects the first open buy or sell on that symbol by position.
        Matcher ps = Pattern.compile("PositionSelect\\s*\\(\\s*((?:[^()]|\\([^()]*\\))+)\\)").matcher(code);
        // The helper definition is appended to the end of the text once, and only when at least
        // one PositionSelect call was found. The pattern needs '(' right after the name,
        // optionally after whitespace, so PositionSelectByTicket calls are left for the next
        // rewrite.
        if (ps.find()) {
            code = ps.replaceAll("PositionSelectBySymbol($1)") + "\n\nbool PositionSelectBySymbol(string symbol) {\n"
                    + "   for (int i = 0; i < OrdersTotal(); i++)\n"
                    + "      if (OrderSelect(i, SELECT_BY_POS) && OrderSymbol() == symbol && OrderType() <= OP_SELL) return true;\n"
                    + "   return false;\n}\n";
        }

        // PositionSelectByTicket(ticket) → OrderSelect(ticket, SELECT_BY_TICKET)
        code = Pattern.compile("PositionSelectByTicket\\s*\\(\\s*((?:[^()]|\\([^()]*\\))+)\\)").matcher(code)
                .replaceAll("OrderSelect($1, SELECT_BY_TICKET)");

        // PositionGetDouble(X) → OrderX()
        code = code.replace("PositionGetDouble(POSITION_VOLUME)", "OrderLots()");
        // This and the neighbouring PositionGet replacements are literal, so they fire only on the
        // exact spelling with no spaces inside the parentheses.
        code = code.replace("PositionGetDouble(POSITION_PRICE_OPEN)", "OrderOpenPrice()");
        code = code.replace("PositionGetDouble(POSITION_PRICE_CURRENT)", "OrderClosePrice()");
        code = code.replace("PositionGetDouble(POSITION_SL)", "OrderStopLoss()");
        code = code.replace("PositionGetDouble(POSITION_TP)", "OrderTakeProfit()");
        code = code.replace("PositionGetDouble(POSITION_PROFIT)", "OrderProfit()");
        code = code.replace("PositionGetDouble(POSITION_SWAP)", "OrderSwap()");
        code = code.replace("PositionGetDouble(POSITION_COMMISSION)", "OrderCommission()");

        // PositionGetInteger(X) → OrderX()
        code = code.replace("PositionGetInteger(POSITION_TICKET)", "OrderTicket()");
        code = code.replace("PositionGetInteger(POSITION_TYPE)", "OrderType()");
        code = code.replace("PositionGetInteger(POSITION_MAGIC)", "OrderMagicNumber()");
        code = code.replace("PositionGetInteger(POSITION_TIME)", "OrderOpenTime()");

        // PositionGetString(X) → OrderX()
        code = code.replace("PositionGetString(POSITION_SYMBOL)", "OrderSymbol()");
        code = code.replace("PositionGetString(POSITION_COMMENT)", "OrderComment()");

        // POSITION_TYPE_BUY → OP_BUY, POSITION_TYPE_SELL → OP_SELL
        code = code.replace("POSITION_TYPE_BUY", "OP_BUY");
        code = code.replace("POSITION_TYPE_SELL", "OP_SELL");

        // HistorySelect(start_time, end_time) -> komentarz
        code = Pattern.compile("HistorySelect\\s*\\([^)]*\\)").matcher(code)
                .replaceAll("/* HistorySelect */");
        // Deal and order history counts both map to the same OrdersHistoryTotal().
        code = code.replace("HistoryDealsTotal()", "OrdersHistoryTotal()");
        code = code.replace("HistoryOrdersTotal()", "OrdersHistoryTotal()");

        return code;
    }

    // =====================================================================
    // PASS 5: Predefiniowane zmienne globalne
    // =====================================================================

    private static String pass5_convertPredefinedVariables(String code) {
        // _Symbol → Symbol()
        code = Pattern.compile("\\b_Symbol\\b").matcher(code).replaceAll("Symbol()");
        // _Period → Period()
        code = Pattern.compile("\\b_Period\\b").matcher(code).replaceAll("Period()");
        // _Point → Point
        code = Pattern.compile("\\b_Point\\b").matcher(code).replaceAll("Point");
        // _Digits → Digits
        code = Pattern.compile("\\b_Digits\\b").matcher(code).replaceAll("Digits");
        // _LastError → GetLastError()
        code = Pattern.compile("\\b_LastError\\b").matcher(code).replaceAll("GetLastError()");
        return code;
    }

    // =====================================================================
    // PASS 6-7: Funkcje informacji (Symbol, Account)
    // =====================================================================

    private static String pass6_convertSymbolInfoFunctions(String code) {
        // These literal forms match only with exactly ", " between the arguments. Calls written
        // with _Symbol match too, because pass5 has already turned it into Symbol(). The two regex
        // rewrites at the end repeat Ask and Bid for any spacing.
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_ASK)", "Ask");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_BID)", "Bid");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_POINT)", "Point");
        // Tick size is mapped to Point, the same as SYMBOL_POINT.
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_TRADE_TICK_SIZE)", "Point");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_MIN)", "MarketInfo(Symbol(), MODE_MINLOT)");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_MAX)", "MarketInfo(Symbol(), MODE_MAXLOT)");
        code = code.replace("SymbolInfoDouble(Symbol(), SYMBOL_VOLUME_STEP)", "MarketInfo(Symbol(), MODE_LOTSTEP)");
        code = code.replace("SymbolInfoInteger(Symbol(), SYMBOL_DIGITS)", "Digits");
        code = code.replace("SymbolInfoInteger(Symbol(), SYMBOL_SPREAD)", "MarketInfo(Symbol(), MODE_SPREAD)");
        code = Pattern.compile("SymbolInfoDouble\\s*\\(\\s*Symbol\\(\\)\\s*,\\s*SYMBOL_ASK\\s*\\)").matcher(code).replaceAll("Ask");
        code = Pattern.compile("SymbolInfoDouble\\s*\\(\\s*Symbol\\(\\)\\s*,\\s*SYMBOL_BID\\s*\\)").matcher(code).replaceAll("Bid");
        return code;
    }

    private static String pass7_convertAccountFunctions(String code) {
        // Literal replacements of the exact spelling; each becomes an account function without
        // arguments.
        code = code.replace("AccountInfoDouble(ACCOUNT_BALANCE)", "AccountBalance()");
        code = code.replace("AccountInfoDouble(ACCOUNT_EQUITY)", "AccountEquity()");
        code = code.replace("AccountInfoDouble(ACCOUNT_FREEMARGIN)", "AccountFreeMargin()");
        code = code.replace("AccountInfoDouble(ACCOUNT_MARGIN)", "AccountMargin()");
        code = code.replace("AccountInfoDouble(ACCOUNT_PROFIT)", "AccountProfit()");
        code = code.replace("AccountInfoDouble(ACCOUNT_CREDIT)", "AccountCredit()");
        code = code.replace("AccountInfoInteger(ACCOUNT_LOGIN)", "AccountNumber()");
        code = code.replace("AccountInfoInteger(ACCOUNT_LEVERAGE)", "AccountLeverage()");
        code = code.replace("AccountInfoString(ACCOUNT_CURRENCY)", "AccountCurrency()");
        code = code.replace("AccountInfoString(ACCOUNT_COMPANY)", "AccountCompany()");
        code = code.replace("AccountInfoString(ACCOUNT_NAME)", "AccountName()");
        return code;
    }

    // =====================================================================
    // PASS 8: Stałe typów zleceń, akcji i symboli
    // =====================================================================

    private static String convertConstants(String code) {
        // Dłuższe nazwy najpierw, aby krótsze prefiksy ich nie połknęły
        code = code.replace("ORDER_TYPE_BUY_STOP_LIMIT", "OP_BUYSTOP /* STOP_LIMIT */");
        code = code.replace("ORDER_TYPE_SELL_STOP_LIMIT", "OP_SELLSTOP /* STOP_LIMIT */");
        code = code.replace("ORDER_TYPE_BUY_LIMIT", "OP_BUYLIMIT");
        code = code.replace("ORDER_TYPE_SELL_LIMIT", "OP_SELLLIMIT");
        code = code.replace("ORDER_TYPE_BUY_STOP", "OP_BUYSTOP");
        code = code.replace("ORDER_TYPE_SELL_STOP", "OP_SELLSTOP");
        code = code.replace("ORDER_TYPE_BUY", "OP_BUY");
        code = code.replace("ORDER_TYPE_SELL", "OP_SELL");
        // Trade action names become the literal number shown, with the name kept in a comment
        // after it.
        code = code.replace("TRADE_ACTION_DEAL", "0 /* TRADE_ACTION_DEAL */");
        code = code.replace("TRADE_ACTION_PENDING", "1 /* TRADE_ACTION_PENDING */");
        code = code.replace("TRADE_ACTION_MODIFY", "2 /* TRADE_ACTION_MODIFY */");
        code = code.replace("TRADE_ACTION_REMOVE", "3 /* TRADE_ACTION_REMOVE */");
        code = code.replace("SYMBOL_TRADE_CONTRACT_SIZE", "MODE_LOTSIZE");
        code = code.replace("SYMBOL_TRADE_TICK_VALUE", "MODE_TICKVALUE");
        code = code.replace("SYMBOL_TRADE_STOPS_LEVEL", "MODE_STOPLEVEL");
        code = code.replace("SYMBOL_TRADE_FREEZE_LEVEL", "MODE_FREEZELEVEL");
        code = code.replace("SYMBOL_SWAP_LONG", "MODE_SWAPLONG");
        code = code.replace("SYMBOL_SWAP_SHORT", "MODE_SWAPSHORT");
        return code;
    }

    // =====================================================================
    // DODATKOWE KONWERSJE — modyfikatory typów, input group, event handlery
    // =====================================================================

    private static String convertTypeModifiers(String code) {
        // C++-only type modifiers których BSL nie ma
        code = Pattern.compile("\\buchar\\b").matcher(code).replaceAll("int");
        // These renames are word-bounded and leave longer identifiers alone: in uint_count the '_'
        // after uint is a word character, so there is no boundary. Because they run after class
        // extraction, the extracted method signatures are covered as well.
        code = Pattern.compile("\\bushort\\b").matcher(code).replaceAll("int");
        code = Pattern.compile("\\buint\\b").matcher(code).replaceAll("int");
        code = Pattern.compile("\\bulong\\b").matcher(code).replaceAll("long");
        code = Pattern.compile("\\bfloat\\b").matcher(code).replaceAll("double");

        // These keywords are removed together with the whitespace after them, so "virtual void
        // f()" becomes "void f()". override has no trailing \s+ in its pattern and leaves the
        // spaces around it.
        code = Pattern.compile("\\bvirtual\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\boverride\\b").matcher(code).replaceAll("");
        code = Pattern.compile("\\binline\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\bexplicit\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\bregister\\s+").matcher(code).replaceAll("");
        code = Pattern.compile("\\bvolatile\\s+").matcher(code).replaceAll("");
        return code;
    }

    /**
     * A group line becomes a comment; anything after the closing quote, such as a ';', stays on
     * the line and so ends up inside the comment.
     */
    private static String convertInputGroups(String code) {
        // input group "name" -> komentarz
        code = Pattern.compile("input\\s+group\\s+\"([^\"]+)\"").matcher(code)
                .replaceAll("// === Input Group: $1 ===");
        return code;
    }

    /**
     * OnStart is renamed to OnTick, so a script's body runs as a tick handler; the header type was
     * detected before this rename and still reads "script".
     */
    private static String convertEventHandlers(String code) {
        // OnStart() -> OnTick() (scripty)
        code = Pattern.compile("void\\s+OnStart\\s*\\(\\s*\\)").matcher(code).replaceAll("void OnTick()");
        // OnDeinit(const int reason) -> OnDeinit(int reason)
        code = Pattern.compile("void\\s+OnDeinit\\s*\\(\\s*const\\s+int\\s+(\\w+)\\s*\\)").matcher(code)
                .replaceAll("void OnDeinit(int $1)");
        // #property strict -- usuń
        code = code.replaceAll("#property\\s+strict\\s*\n?", "");
        // #property version / description / link / copyright -- preserve as comments
        code = code.replaceAll("#property\\s+version\\s+(\"[^\"]*\")\\s*\n?", "// version $1\n");
        code = code.replaceAll("#property\\s+description\\s+(\"[^\"]*\")\\s*\n?", "// description $1\n");
        code = code.replaceAll("#property\\s+link\\s+(\"[^\"]*\")\\s*\n?", "// link $1\n");
        code = code.replaceAll("#property\\s+copyright\\s+(\"[^\"]*\")\\s*\n?", "// copyright $1\n");
        return code;
    }

    // =====================================================================
    // Końcowe poprawki typowych problemów
    // =====================================================================
    private static String fixCommonIssues(String code) {
        // WINAPI / __stdcall -- usuń
        code = code.replace(" WINAPI ", " ");
        code = code.replace("__stdcall ", "");

        Matcher ns = Pattern.compile("namespace\\s+\\w+\\s*\\{").matcher(code);
        int nsFrom = 0;
        while (ns.find(nsFrom)) {
            nsFrom = ns.end();
            int nsClose = findMatchingBrace(code, nsFrom - 1);
            // When no matching brace exists, nothing is replaced here, but the header is still
            // removed below.
            if (nsClose >= 0) {
                code = code.substring(0, nsClose) + "/* namespace end */" + code.substring(nsClose + 1);
                ns.reset(code);
            }
        }
        code = Pattern.compile("namespace\\s+\\w+\\s*\\{").matcher(code)
                .replaceAll("// namespace removed {");
        // Collapses ";;" except where the next ')' is reached without crossing ';', '{', '}' or
        // '('. This keeps "for(;;)" intact, while "x = 1;;" becomes "x = 1;".
        code = code.replaceAll(";;(?![^;{}()]*\\))", ";");
        code = Pattern.compile("\\bSTO_LOWHIGH\\b").matcher(code).replaceAll("0");
        code = Pattern.compile("\\bSTO_CLOSECLOSE\\b").matcher(code).replaceAll("1");

        // const w parametrach funkcji -- usuń
        code = Pattern.compile("\\(\\s*const\\s+").matcher(code).replaceAll("(");
        // Together with the '(' form above, const is removed after any '(' or ',', in calls as
        // well as in parameter lists, so "f(const int a, const double b)" becomes "f(int a, double
        // b)".
        code = Pattern.compile(",\\s*const\\s+").matcher(code).replaceAll(", ");

        // return (0); -> return 0;
        code = Pattern.compile("return\\s*\\(\\s*0\\s*\\)\\s*;").matcher(code).replaceAll("return 0;");

        // CLR_NONE / clrNONE -> -1
        code = Pattern.compile("\\bCLR_NONE\\b").matcher(code).replaceAll("-1 /* CLR_NONE */");
        // clrNONE gets the same value as CLR_NONE, and each keeps its own spelling in the marker
        // comment.
        code = Pattern.compile("\\bclrNONE\\b").matcher(code).replaceAll("-1 /* clrNONE */");

        // Input string Note, Note1 / *_Setting_Group -> komentarz
        code = Pattern.compile("(?:input|extern)\\s+string\\s+(Note\\d*|\\w+_Setting_Group)\\s*=\\s*\"([^\"]*)\"\\s*;")
                .matcher(code).replaceAll("// === $2 ===");

        // #include <stdlib.bsh> -> komentarz
        code = Pattern.compile("#include\\s*<stdlib\\.bsh>").matcher(code).replaceAll("// #include <stdlib.bsh> // ErrorDescription() is built-in in BSL");
        code = Pattern.compile("#include\\s*<stdlib\\.bsh>").matcher(code).replaceAll("// #include <stdlib.bsh> // ErrorDescription() is built-in in BSL");
        
        // NULL -> 0
        code = Pattern.compile("\\bNULL\\b").matcher(code).replaceAll("0 /* NULL */");
        
        // EMPTY_VALUE -> 2147483647
        code = Pattern.compile("\\bEMPTY_VALUE\\b").matcher(code).replaceAll("2147483647 /* EMPTY_VALUE */");
        
        // WHOLE_ARRAY -> 0
        code = Pattern.compile("\\bWHOLE_ARRAY\\b").matcher(code).replaceAll("0 /* WHOLE_ARRAY */");
        
        // INT_MAX / INT_MIN / DBL_MAX / DBL_EPSILON -> liczby
        code = Pattern.compile("\\bINT_MAX\\b").matcher(code).replaceAll("2147483647");
        // Unlike the NULL and EMPTY_VALUE rewrites, these limits become bare literals with no
        // marker comment.
        code = Pattern.compile("\\bINT_MIN\\b").matcher(code).replaceAll("-2147483648");
        code = Pattern.compile("\\bDBL_MAX\\b").matcher(code).replaceAll("1.7976931348623158e+308");
        code = Pattern.compile("\\bDBL_EPSILON\\b").matcher(code).replaceAll("2.2204460492503131e-016");
        
        // StringToDouble / StringToInteger / DoubleToString / ... -> nazwy BSL
        code = Pattern.compile("\\bStringToDouble\\b").matcher(code).replaceAll("StrToDouble");
        // Like the StringToDouble rewrite above, these renames are word-bounded, so an identifier
        // such as StringToIntegerSafe keeps its name.
        code = Pattern.compile("\\bStringToInteger\\b").matcher(code).replaceAll("StrToInteger");
        code = Pattern.compile("\\bDoubleToString\\b").matcher(code).replaceAll("DoubleToStr");
        code = Pattern.compile("\\bIntegerToString\\b").matcher(code).replaceAll("IntegerToStr");
        code = Pattern.compile("\\bCharToString\\b").matcher(code).replaceAll("CharToStr");
        
        // C'r,g,b' color literal -> C(r,g,b) BSL format
        code = Pattern.compile("C'(\\d+),(\\d+),(\\d+)'").matcher(code).replaceAll("C($1,$2,$3)");
        
        // D'YYYY.MM.DD' datetime literal -> StrToTime("YYYY.MM.DD") BSL
        code = Pattern.compile("D'([^']+)'").matcher(code).replaceAll("StrToTime(\"$1\")");

        // Najpierw: const TYPE NAME = VALUE; -> #define NAME VALUE
        code = Pattern.compile("(?m)^(\\s*)const\\s+(int|double|bool|string|long|float)\\s+(\\w+)\\s*=\\s*([^;]+);").matcher(code).replaceAll("$1#define $3 $4 // const $2");
        // Potem: pozostałe const bez = -> usuń const
        code = Pattern.compile("(?m)^(\\s*)const\\s+(int|double|bool|string|long)\\s+").matcher(code).replaceAll("$1$2 ");
        
        // OnCalculate(const int rates_total, ...) -> OnCalculate(int rates_total, ...)
        code = Pattern.compile("int\\s+OnCalculate\\s*\\(\\s*const\\s+int\\s+(\\w+)").matcher(code).replaceAll("int OnCalculate(int $1");
        
        // ChartID() -> 0 (current chart)
        code = Pattern.compile("\\bChartID\\s*\\(\\s*\\)").matcher(code).replaceAll("0 /* ChartID */");
        
        // CHART_CURRENT_SYMBOL -> Symbol()
        code = Pattern.compile("\\bCHART_CURRENT_SYMBOL\\b").matcher(code).replaceAll("Symbol()");
        
        // TimeDayOfWeek() -> DayOfWeek()
        code = Pattern.compile("\\bTimeDayOfWeek\\b").matcher(code).replaceAll("DayOfWeek");
        
        // MqlDateTime dt; -> (uses mdt_* globals in BSL)
        code = Pattern.compile("(?m)^\\s*MqlDateTime\\s+(\\w+)\\s*;\\s*\\n?").matcher(code).replaceAll("// MqlDateTime $1 (use mdt_* globals)\n");
        // TimeToStruct(time, dt) -> TimeToStruct(time)
        code = Pattern.compile("TimeToStruct\\s*\\(\\s*([^,)]+)\\s*,\\s*\\w+\\s*\\)").matcher(code).replaceAll("TimeToStruct($1)");
        // StructToTime(dt) -> StructToTime() [uses globals]
        code = Pattern.compile("StructToTime\\s*\\(\\s*\\w+\\s*\\)").matcher(code).replaceAll("StructToTime()");
        // Field access: dt.year -> mdt_year, dt.mon -> mdt_mon etc. (BSL globals)
        code = Pattern.compile("(\\w+)\\.year\\b").matcher(code).replaceAll("mdt_year");
        // These field rewrites apply to any word receiver followed by the field name, not only to
        // MqlDateTime variables. The \b after each name keeps ".day" from matching ".day_of_week".
        // Flattened user-struct access was rewritten earlier and no longer contains a dot.
        code = Pattern.compile("(\\w+)\\.mon\\b").matcher(code).replaceAll("mdt_mon");
        code = Pattern.compile("(\\w+)\\.day\\b").matcher(code).replaceAll("mdt_day");
        code = Pattern.compile("(\\w+)\\.hour\\b").matcher(code).replaceAll("mdt_hour");
        code = Pattern.compile("(\\w+)\\.min\\b").matcher(code).replaceAll("mdt_min");
        code = Pattern.compile("(\\w+)\\.sec\\b").matcher(code).replaceAll("mdt_sec");
        code = Pattern.compile("(\\w+)\\.day_of_week\\b").matcher(code).replaceAll("mdt_day_of_week");
        code = Pattern.compile("(\\w+)\\.day_of_year\\b").matcher(code).replaceAll("mdt_day_of_year");
        
        // MqlTick t; -> tick_* globals; SymbolInfoTick(Symbol(), t) -> SymbolInfoTick(Symbol())
        code = Pattern.compile("(?m)^\\s*MqlTick\\s+(\\w+)\\s*;\\s*\\n?").matcher(code).replaceAll("// MqlTick $1 (use tick_* globals)\n");
        // MqlTick follows the same scheme: the tick variable argument is dropped and its fields
        // become tick_ globals.
        code = Pattern.compile("SymbolInfoTick\\s*\\(\\s*([^,)]+)\\s*,\\s*\\w+\\s*\\)").matcher(code).replaceAll("SymbolInfoTick($1)");
        code = Pattern.compile("(\\w+)\\.bid\\b").matcher(code).replaceAll("tick_bid");
        code = Pattern.compile("(\\w+)\\.ask\\b").matcher(code).replaceAll("tick_ask");
        code = Pattern.compile("(\\w+)\\.last\\b").matcher(code).replaceAll("tick_last");
        code = Pattern.compile("(\\w+)\\.volume\\b").matcher(code).replaceAll("tick_volume");
        // time_msc becomes tick_time times 1000, in parentheses so it keeps its value inside
        // larger expressions. The (\w+) receiver needs a word character right before the dot, so
        // indexed forms such as "rates[i].time" are left for the MqlRates rewrite below.
        code = Pattern.compile("(\\w+)\\.time_msc\\b").matcher(code).replaceAll("(tick_time * 1000)");
        code = Pattern.compile("(\\w+)\\.time\\b").matcher(code).replaceAll("tick_time");
        
        // MqlRates struct -> PARALLEL ARRAYS
        // MqlRates rates[]; -> 6 parallel arrays
        // CopyRates(symbol,tf,start,count,rates) -> CopyRatesSplit(symbol,tf,start,count,o,h,l,c,t,v)
        java.util.Set<String> mqlRatesVarNames = new java.util.LinkedHashSet<>();
        // Only array declarations at line start are split, with or without a size. The size is
        // dropped, so "MqlRates r[];" becomes six unsized declarations, r_open through
        // r_tick_volume, on one line, and r is remembered.
        Pattern mqlRatesDecl = Pattern.compile("(?m)^\\s*MqlRates\\s+(\\w+)\\s*\\[\\s*\\d*\\s*\\]\\s*;\\s*\\n?");
        Matcher mqlRatesDeclMatcher = mqlRatesDecl.matcher(code);
        StringBuffer sbMqlRates = new StringBuffer();
        while (mqlRatesDeclMatcher.find()) {
            String varName = mqlRatesDeclMatcher.group(1);
            mqlRatesVarNames.add(varName);
            mqlRatesDeclMatcher.appendReplacement(sbMqlRates, Matcher.quoteReplacement(
                "double " + varName + "_open[]; double " + varName + "_high[]; " +
                "double " + varName + "_low[]; double " + varName + "_close[]; " +
                "long " + varName + "_time[]; long " + varName + "_tick_volume[]; " +
                "// MqlRates " + varName + " (split)\n"
            ));
        }
        mqlRatesDeclMatcher.appendTail(sbMqlRates);
        // The names collected here drive the loop below, which moves each variable's CopyRates,
        // ArraySetAsSeries, ArraySize and ArrayResize calls onto the parallel arrays. CopyRates
        // gets all six arrays in place of the variable, while size queries and resizes use only
        // the close array.
        code = sbMqlRates.toString();
        
        // Convert calls for each tracked MqlRates variable
        for (String rv : mqlRatesVarNames) {
            // CopyRates(symbol,tf,start,count,rv) -> CopyRatesSplit(symbol,tf,start,count,o,h,l,c,t,v)
            code = Pattern.compile("CopyRates\\s*\\(\\s*([^,]+),\\s*([^,]+),\\s*([^,]+),\\s*([^,]+),\\s*" + rv + "\\s*\\)").matcher(code)
                .replaceAll("CopyRatesSplit($1, $2, $3, $4, " + rv + "_open, " + rv + "_high, " + rv + "_low, " + rv + "_close, " + rv + "_time, " + rv + "_tick_volume)");
            // ArraySetAsSeries(rv, true) -> ArraySetAsSeries on each sub-array
            code = Pattern.compile("ArraySetAsSeries\\s*\\(\\s*" + rv + "\\s*,\\s*([^)]+)\\)\\s*;").matcher(code)
                .replaceAll("ArraySetAsSeries(" + rv + "_open, $1); ArraySetAsSeries(" + rv + "_high, $1); ArraySetAsSeries(" + rv + "_low, $1); ArraySetAsSeries(" + rv + "_close, $1); ArraySetAsSeries(" + rv + "_time, $1); ArraySetAsSeries(" + rv + "_tick_volume, $1);");
            // rv[i].field -> rv_field[i]
            for (String field : new String[]{"open","high","low","close","time","tick_volume","real_volume","spread"}) {
                // real_volume and spread have no array of their own and read from the tick_volume
                // array, so "r[i].close" becomes "r_close[i]" and "r[1].spread" becomes
                // "r_tick_volume[1]".
                String mapped = "real_volume".equals(field) || "spread".equals(field) ? "tick_volume" : field;
                code = Pattern.compile(rv + "\\s*\\[([^\\]]+)\\]\\s*\\." + field + "\\b").matcher(code).replaceAll(rv + "_" + mapped + "[$1]");
            }
            // ArraySize(rv) -> ArraySize(rv_close)
            code = Pattern.compile("ArraySize\\s*\\(\\s*" + rv + "\\s*\\)").matcher(code).replaceAll("ArraySize(" + rv + "_close)");
            // ArrayResize(rv, n) -> ArrayResize(rv_close, n)
            code = Pattern.compile("ArrayResize\\s*\\(\\s*" + rv + "\\s*,").matcher(code).replaceAll("ArrayResize(" + rv + "_close,");
        }
        
        // TFMT_* / PERIOD_* -> numeric values
        code = Pattern.compile("\\bTFMT_M1\\b").matcher(code).replaceAll("1");
        // Every timeframe name becomes the number shown, and PERIOD_CURRENT becomes a Period()
        // call.
        code = Pattern.compile("\\bTFMT_M5\\b").matcher(code).replaceAll("5");
        code = Pattern.compile("\\bTFMT_M15\\b").matcher(code).replaceAll("15");
        code = Pattern.compile("\\bTFMT_M30\\b").matcher(code).replaceAll("30");
        code = Pattern.compile("\\bTFMT_H1\\b").matcher(code).replaceAll("60");
        code = Pattern.compile("\\bTFMT_H4\\b").matcher(code).replaceAll("240");
        code = Pattern.compile("\\bTFMT_D1\\b").matcher(code).replaceAll("1440");
        code = Pattern.compile("\\bTFMT_W1\\b").matcher(code).replaceAll("10080");
        code = Pattern.compile("\\bTFMT_MN1\\b").matcher(code).replaceAll("43200");
        code = Pattern.compile("\\bPERIOD_M1\\b").matcher(code).replaceAll("1");
        code = Pattern.compile("\\bPERIOD_M5\\b").matcher(code).replaceAll("5");
        code = Pattern.compile("\\bPERIOD_M15\\b").matcher(code).replaceAll("15");
        code = Pattern.compile("\\bPERIOD_M30\\b").matcher(code).replaceAll("30");
        code = Pattern.compile("\\bPERIOD_H1\\b").matcher(code).replaceAll("60");
        code = Pattern.compile("\\bPERIOD_H4\\b").matcher(code).replaceAll("240");
        code = Pattern.compile("\\bPERIOD_D1\\b").matcher(code).replaceAll("1440");
        code = Pattern.compile("\\bPERIOD_W1\\b").matcher(code).replaceAll("10080");
        code = Pattern.compile("\\bPERIOD_MN1\\b").matcher(code).replaceAll("43200");
        code = Pattern.compile("\\bPERIOD_CURRENT\\b").matcher(code).replaceAll("Period()");
        
        // WRONG_VALUE -> -1, EMPTY -> 0
        code = Pattern.compile("\\bWRONG_VALUE\\b").matcher(code).replaceAll("-1");
        // EMPTY is matched only as a whole word; EMPTY_VALUE was replaced earlier and would not
        // match anyway, because '_' continues the word.
        code = Pattern.compile("\\bEMPTY\\b").matcher(code).replaceAll("0");

        return code;
    }

    // =====================================================================
    // Raport z ostatniej konwersji
    // =====================================================================

    public static String getConversionReport(String originalCode, String convertedCode) {
        // Reads the static counters of the latest convert call; the two code arguments serve only
        // the line count. The handle count is always printed, and the other counters only when
        // they are non-zero.
        StringBuilder sb = new StringBuilder();
        sb.append("\u2550\u2550\u2550 M5\u2192BSL Conversion Report (v3.4) \u2550\u2550\u2550\n\n");
        sb.append("Indicator handles: ").append(handleMap.size()).append("\n");
        if (preprocessorCount > 0) {
            sb.append("Preprocessor resolved: ").append(preprocessorCount).append("\n");
        }
        if (macroFuncCount > 0) {
            sb.append("Macros \u2192 functions: ").append(macroFuncCount).append("\n");
        }
        if (structCount > 0) {
            sb.append("Structs flattened: ").append(structCount).append("\n");
        }
        if (classCount > 0) {
            sb.append("Classes \u2192 functions: ").append(classCount).append("\n");
        }
        sb.append("Lines: ").append(countLines(originalCode)).append(" \u2192 ").append(countLines(convertedCode)).append("\n");
        if (!warnings.isEmpty()) {
            sb.append("\nWarnings:\n");
            for (String warning : warnings) {
                sb.append("  - ").append(warning).append("\n");
            }
        }
        return sb.toString();
    }

    private static int countLines(String code) {
        // split drops trailing empty strings, so "a\nb\n" counts as 2 lines; null or empty text
        // counts as 0.
        return code != null && !code.isEmpty() ? code.split("\n").length : 0;
    }
}
