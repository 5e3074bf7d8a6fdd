/*
 * Converts program source text into BSL text through a fixed chain of text rewrites, most of them
 * regular-expression replacements over the whole program. Raw bytes or a file are first decoded by
 * checking byte-order marks and null bytes. convert then normalises line ends, picks a type label
 * for the header and runs each rewrite pass in turn; every pass takes the full text and returns
 * the full text. The passes share static state: counters that feed getConversionReport, the struct
 * tables that one pass fills and the next two read, warnings, and the set of redirected inputs.
 * convert clears that state when it starts, so getConversionReport has to be called after the
 * convert whose results it should describe and before the next one.
 */
package com.zalronix.bsl.editor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQL4ToBSLConverter {
    
    /**
     * Counts extern declarations that use one of the listed primitive types. Like every counter
     * here it is zeroed by resetCounters and read only by getConversionReport.
     */
    private static int externCount = 0;
    /**
     * Names of inputs that protectMutatedInputs redirected to a "_v" working copy. It keeps the
     * order in which they were found, so the report lists them in that order.
     */
    private static final java.util.Set<String> mutatedInputNames = new java.util.LinkedHashSet<String>();
    private static int initCount = 0;
    private static int startCount = 0;
    private static int deinitCount = 0;
    private static int includeCount = 0;
    private static int importCount = 0;
    private static int enumCount = 0;
    private static int structCount = 0;
    private static int defineCount = 0;
    private static int classCount = 0;
    private static int preprocessorCount = 0;
    private static int macroFuncCount = 0;
    /**
     * Messages collected during a conversion. At present only convertClassDeclarations adds one,
     * when a class body's brace has no match. getConversionReport lists them.
     */
    private static java.util.List<String> warnings = new java.util.ArrayList<String>();
    /**
     * Maps each struct name to an ordered map of member name to type. convertStructDeclarations
     * fills it. A derived struct's map starts as a copy of its parent's members, and its own
     * members are laid over them.
     */
    private static java.util.Map<String, java.util.Map<String, String>> structDefinitions = new java.util.LinkedHashMap<String, java.util.Map<String, String>>();
    /**
     * Maps each flattened struct variable to its struct name, for resolveStructMemberAccess. A
     * later declaration that reuses a variable name replaces the earlier entry.
     */
    private static java.util.Map<String, String> structInstances = new java.util.LinkedHashMap<String, String>();
    
    /**
     * Reads the whole file as bytes, decodes it with encoding detection and converts the result.
     * I/O errors reach the caller unchanged.
     */
    public static String convertFile(File file) throws IOException {
        String content = readFileWithEncodingDetection(file.toPath());
        return convert(content);
    }
    
    public static String readFileWithEncodingDetection(Path filePath) throws IOException {
        byte[] bytes = Files.readAllBytes(filePath);
        return decodeWithEncodingDetection(bytes);
    }
    
    /**
     * Tries the checks in this order: a UTF-16 BOM, a UTF-8 BOM, a UTF-16 little-endian marker
     * embedded after a short prefix, a null-byte heuristic for UTF-16LE without a BOM, and finally
     * plain UTF-8. Every branch passes through cleanDecodedText, so the result always has LF line
     * ends and no NUL or U+FFFD characters.
     */
    public static String decodeWithEncodingDetection(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        
        if (bytes.length >= 2) {
            int b0 = bytes[0] & 0xFF;
            int b1 = bytes[1] & 0xFF;
            if (b0 == 0xFF && b1 == 0xFE) {
                String s = new String(bytes, StandardCharsets.UTF_16LE);
                // The explicit UTF_16LE and UTF_16BE charsets decode a BOM into a U+FEFF character
                // instead of consuming it, so that character is removed here by hand.
                if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
                return cleanDecodedText(s);
            }
            if (b0 == 0xFE && b1 == 0xFF) {
                String s = new String(bytes, StandardCharsets.UTF_16BE);
                if (s.length() > 0 && s.charAt(0) == '\uFEFF') s = s.substring(1);
                return cleanDecodedText(s);
            }
        }
        
        // The UTF-8 BOM is skipped by starting the decode at offset 3, so it never turns into a
        // character.
        if (bytes.length >= 3) {
            int b0 = bytes[0] & 0xFF;
            int b1 = bytes[1] & 0xFF;
            int b2 = bytes[2] & 0xFF;
            if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) {
                return cleanDecodedText(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8));
            }
        }
        
        // Handles text that begins in one encoding and then switches. If FF FE appears at position
        // 1 or later, the bytes before it are decoded as UTF-8. The rest, marker included, goes to
        // the UTF_16 decoder, which reads FF FE as little-endian and consumes it. Example: "ab"
        // followed by FF FE 'c' 00 decodes to "abc".
        int bomPos = findEmbeddedUTF16BOM(bytes);
        if (bomPos > 0 && bomPos < 2000) {
            String asciiPart = new String(bytes, 0, bomPos, StandardCharsets.UTF_8);
            byte[] utf16Part = new byte[bytes.length - bomPos];
            System.arraycopy(bytes, bomPos, utf16Part, 0, utf16Part.length);
            return cleanDecodedText(asciiPart + new String(utf16Part, StandardCharsets.UTF_16));
        }
        
        // With no marker at all, many zero bytes point to UTF-16LE, because ASCII text in that
        // encoding has a zero in every second byte.
        if (hasFrequentNullBytes(bytes)) {
            return cleanDecodedText(new String(bytes, StandardCharsets.UTF_16LE));
        }
        
        return cleanDecodedText(new String(bytes, StandardCharsets.UTF_8));
    }
    
    /**
     * Scans from index 1 up to index 1999, and never past the second-to-last byte, for the pair FF
     * FE, and returns the index of the FF or -1. Index 0 needs no check here because a leading FF
     * FE was already handled as an ordinary BOM.
     */
    private static int findEmbeddedUTF16BOM(byte[] bytes) {
        int limit = Math.min(bytes.length - 1, 2000);
        for (int i = 1; i < limit; i++) {
            if ((bytes[i] & 0xFF) == 0xFF && (bytes[i + 1] & 0xFF) == 0xFE) return i;
        }
        return -1;
    }
    
    /**
     * Looks only at the first 200 bytes. The text counts as UTF-16 when more than a fifth of them
     * are zero: 41 zeros in 200 bytes gives true and 40 gives false. For a 3-byte input, limit / 5
     * is 0, so a single zero is enough.
     */
    private static boolean hasFrequentNullBytes(byte[] bytes) {
        int limit = Math.min(bytes.length, 200);
        int nullCount = 0;
        for (int i = 0; i < limit; i++) if (bytes[i] == 0) nullCount++;
        return nullCount > limit / 5;
    }
    
    /**
     * Drops NUL characters and U+FFFD, so bytes that could not be decoded disappear instead of
     * showing up. CRLF must become LF before lone CR does, or each CRLF would turn into two line
     * breaks. Null input gives an empty string.
     */
    private static String cleanDecodedText(String s) {
        if (s == null) return "";
        return s.replace("\0", "").replace("\uFFFD", "").replace("\r\n", "\n").replace("\r", "\n");
    }
    
    /**
     * Returns the first label whose test matches, in a fixed priority: indicator markers beat
     * trading calls, and trading calls beat OnStart or "void start". These are plain substring
     * tests, so words inside comments or strings count too. For example, a script that calls
     * OrderSend is labelled "expert".
     */
    public static String detectFileType(String mq4Code) {
        if (mq4Code.contains("#property indicator_") || mq4Code.contains("IndicatorBuffers") ||
            mq4Code.contains("SetIndexBuffer") || mq4Code.contains("SetIndexStyle") ||
            mq4Code.contains("OnCalculate")) return "indicator";
        if (mq4Code.contains("OrderSend") || mq4Code.contains("OrderClose") || mq4Code.contains("OrderModify")) return "expert";
        if (mq4Code.contains("OnStart") || mq4Code.contains("void start")) return "script";
        return "unknown";
    }
    
    public static String convert(byte[] bytes) {
        return convert(decodeWithEncodingDetection(bytes));
    }
    
    /**
     * Blank or null input returns an error comment instead of throwing. resetCounters only runs
     * after that check, so a rejected call leaves the previous report's counts in place.
     */
    public static String convert(String mq4Code) {
        if (mq4Code == null || mq4Code.trim().isEmpty()) {
            return "// Error: Empty input code";
        }
        
        resetCounters();
        mq4Code = cleanDecodedText(mq4Code);
        String fileType = detectFileType(mq4Code);
        StringBuilder result = new StringBuilder();
        
        result.append("//+------------------------------------------------------------------+\n");
        result.append("//| Converted from M4 to BSL                                       |\n");
        result.append("//| Conversion: Automatic by BSL Editor v5.4                         |\n");
        // "%54s" applied to an empty string always yields 54 spaces. That padding goes after the
        // label, so the right edge of the box moves with the label's length.
        result.append("//| Type: ").append(fileType.toUpperCase()).append(String.format("%54s", "")).append("|\n");
        result.append("//+------------------------------------------------------------------+\n\n");
        
        String bslCode = mq4Code;
        // Нормализация LF — код уже декодирован ранее
        bslCode = bslCode.replace("\r\n", "\n");  // ПОРЯДОК: CRLF→LF ПЕРВЫМ!
        bslCode = bslCode.replace("\r", "\n");
        // These are plain text replacements, so the extensions are renamed wherever they appear,
        // including inside strings and longer words: "a.mq4x" becomes "a.bslx".
        bslCode = bslCode.replace(".mq4", ".bsl");
        bslCode = bslCode.replace(".mqh", ".bsh");
        bslCode = bslCode.replace(".ex4", ".bsx");
        
        // The order of the passes matters. Conditionals are resolved first, so #else lines are
        // already comments when the later passes run. Struct declarations are collected before
        // their instances and member accesses are rewritten. extern becomes input before
        // protectMutatedInputs looks for input declarations. insertAtInitStart finds an old-style
        // init() before convertEventHandlers renames it. Class functions named X_Create exist
        // before cleanupOOPConstructs points "new X(...)" at them.
        bslCode = processPreprocessorConditionals(bslCode);
        bslCode = convertIncludes(bslCode);
        bslCode = convertImports(bslCode);
        bslCode = convertEnums(bslCode);
        bslCode = convertDefines(bslCode);
        bslCode = convertStructsAndClasses(bslCode);
        bslCode = resolveStructMemberAccess(bslCode);
        bslCode = convertExternToInput(bslCode);
        bslCode = convertEventHandlers(bslCode);
        bslCode = convertReturnStatements(bslCode);
        bslCode = convertDeprecatedFunctions(bslCode);
        bslCode = convertTypeModifiers(bslCode);
        bslCode = cleanupOOPConstructs(bslCode);
        bslCode = fixCommonIssues(bslCode);
        result.append(bslCode);
        
        return result.toString();
    }
    
    /**
     * Resolves up to 20 conditional blocks, innermost first. It keeps the lines of the first
     * branch as code, turns the #else branch into comment lines and never looks up whether the
     * symbol is defined. Whatever the loop leaves is commented out afterwards.
     */
    private static String processPreprocessorConditionals(String code) {
        int maxIterations = 20;
        for (int iter = 0; iter < maxIterations; iter++) {
            // The tempered bodies (?!#ifn?def|#endif) cannot run across another directive, so each
            // match is an innermost block. Replacing it exposes the enclosing block to the next
            // iteration. Example: "#ifdef A / #ifdef B / x / #endif / #endif" resolves B first and
            // A second.
            Pattern ifdefPattern = Pattern.compile(
                "(#ifn?def\\s+(\\w+))\\s*\\n" +
                "((?:(?!#ifn?def|#endif).)*?)" +
                "(?:(#else)\\s*\\n((?:(?!#ifn?def|#endif).)*?))?" +
                "(#endif)",
                Pattern.DOTALL
            );
            
            Matcher m = ifdefPattern.matcher(code);
            if (!m.find()) break;
            
            preprocessorCount++;
            String ifdefLine = m.group(1).trim();
            String varName = m.group(2);
            String ifBlock = m.group(3) != null ? m.group(3).trim() : "";
            String elseBlock = m.group(5) != null ? m.group(5).trim() : "";
            
            StringBuilder resolved = new StringBuilder();
            // substring(1) drops the '#', so the marker line "// [BSL] ifdef A (resolved)" and "//
            // [BSL] endif" no longer contain "#ifdef" or "#endif". Without that, the marker lines
            // would block the tempered pattern when the enclosing block is matched.
            resolved.append("// [BSL] ").append(ifdefLine.substring(1)).append(" (resolved)\n");
            if (!ifBlock.isEmpty()) resolved.append(ifBlock).append("\n");
            if (!elseBlock.isEmpty()) {
                resolved.append("// [BSL] #else branch for ").append(varName).append(":\n");
                for (String line : elseBlock.split("\n")) {
                    if (!line.trim().isEmpty()) resolved.append("// ").append(line).append("\n");
                }
            }
            resolved.append("// [BSL] endif\n");
            
            code = code.substring(0, m.start()) + resolved.toString() + code.substring(m.end());
        }
        
        // Directives still present after the loop are turned into comments: nested blocks beyond
        // 20 iterations, or a directive with no matching partner.
        code = code.replaceAll("#ifdef\\s+\\w+\\s*\\n", "// [BSL] #ifdef (unresolved)\n");
        code = code.replaceAll("#ifndef\\s+\\w+\\s*\\n", "// [BSL] #ifndef (unresolved)\n");
        code = code.replaceAll("#else\\s*\\n", "// [BSL] #else\n");
        // The newline is optional here, so an #endif on the very last line is replaced as well.
        code = code.replaceAll("#endif\\s*\\n?", "// [BSL] #endif\n");
        return code;
    }
    
    /**
     * Counts every #include that uses <...> or "...", whatever file it names, then rewrites
     * includes ending in .mqh to .bsh. It also appends a short note to two standard headers.
     * fixCommonIssues later turns the stdlib line into a comment.
     */
    private static String convertIncludes(String code) {
        Pattern p = Pattern.compile("#include\\s*[<\"]");
        Matcher m = p.matcher(code);
        while (m.find()) includeCount++;
        
        code = Pattern.compile("#include\\s*<([^>]+)\\.mqh>").matcher(code).replaceAll("#include <$1.bsh>");
        code = Pattern.compile("#include\\s*\"([^\"]+)\\.mqh\"").matcher(code).replaceAll("#include \"$1.bsh\"");
        code = code.replace("#include <stdlib.bsh>", "#include <stdlib.bsh> // BSL Standard Library");
        code = code.replace("#include <stderror.bsh>", "#include <stderror.bsh> // Error codes");
        return code;
    }
    
    /**
     * Turns each block from #import "name" to a bare #import line into comments: one "// [DLL]"
     * line for each non-blank declaration. The block body may contain no '#', and because of
     * MULTILINE the closing #import has to end its line. quoteReplacement keeps any '$' or '\' in
     * the declarations literal.
     */
    private static String convertImports(String code) {
        Pattern p = Pattern.compile("#import\\s+\"([^\"]+)\"\\s*\\n([^#]*?)#import\\s*$", Pattern.DOTALL | Pattern.MULTILINE);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            importCount++;
            String dllName = m.group(1);
            String funcs = m.group(2).trim();
            
            StringBuilder imp = new StringBuilder();
            imp.append("// #import \"").append(dllName).append("\" (DLL imports not supported in BSL)\n");
            for (String line : funcs.split("\n")) {
                line = line.trim();
                if (!line.isEmpty()) imp.append("// [DLL] ").append(line).append("\n");
            }
            imp.append("// #import end\n");
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(imp.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Turns "enum Name { ... };" into one #define per item and numbers the items the way C does.
     * An item without a value gets the running counter. A numeric value resets the counter to that
     * value plus one, and a non-numeric value only advances it. Example: {A, B=5, C, D=X, E} gives
     * A 0, B 5, C 6, D X, E 8. Because the body is matched by [^}]+, it cannot contain '}'.
     */
    private static String convertEnums(String code) {
        Pattern p = Pattern.compile("enum\\s+(\\w+)\\s*\\{([^}]+)\\}\\s*;", Pattern.DOTALL);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            enumCount++;
            String enumName = m.group(1);
            String body = m.group(2).trim();
            
            StringBuilder result = new StringBuilder();
            result.append("// enum ").append(enumName).append(" (converted to constants)\n");
            int counter = 0;
            
            for (String item : body.split(",")) {
                item = item.trim();
                if (item.isEmpty()) continue;
                
                String comment = "";
                // Items are split on commas, so a "//" comment written after one item's comma
                // lands at the start of the next item. Each comment is cut out up to its newline,
                // and the last one found is appended to that item's #define. Example: "A, //
                // first\n B" yields "#define B 1 // first".
                int ci = item.indexOf("//");
                while (ci >= 0) {
                    int nl = item.indexOf('\n', ci);
                    comment = " " + item.substring(ci, nl >= 0 ? nl : item.length());
                    item = (item.substring(0, ci) + (nl >= 0 ? item.substring(nl) : "")).trim();
                    ci = item.indexOf("//");
                }
                if (item.isEmpty()) continue;
                
                if (item.contains("=")) {
                    String[] parts = item.split("=", 2);
                    String name = parts[0].trim();
                    String val = parts[1].trim();
                    result.append("#define ").append(name).append(" ").append(val);
                    if (!comment.isEmpty()) result.append(comment);
                    result.append("\n");
                    try { counter = Integer.parseInt(val.trim()) + 1; } catch (NumberFormatException e) { counter++; }
                } else {
                    result.append("#define ").append(item).append(" ").append(counter);
                    if (!comment.isEmpty()) result.append(comment);
                    result.append("\n");
                    counter++;
                }
            }
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Struct declarations have to be parsed before instances are flattened, because flattening
     * needs each struct's member list.
     */
    private static String convertStructsAndClasses(String code) {
        code = convertStructDeclarations(code);
        code = flattenStructInstances(code);
        code = convertClassDeclarations(code);
        return code;
    }
    
    /**
     * Replaces each struct definition with one comment line and records its members. An optional
     * ": [public] Parent" names a parent. The body is matched by [^}]+, so only struct bodies
     * without '}' are recognised here.
     */
    private static String convertStructDeclarations(String code) {
        Pattern p = Pattern.compile("struct\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{([^}]+)\\}\\s*;", Pattern.DOTALL);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            structCount++;
            String structName = m.group(1);
            String parentStruct = m.group(2);
            String body = m.group(3);
            
            java.util.Map<String, String> members = parseStructMembers(body);
            // Only a parent recorded earlier in the text contributes members. In the
            // LinkedHashMap, a child member with the same name as a parent member overrides the
            // type but keeps the parent's position in the order.
            if (parentStruct != null && structDefinitions.containsKey(parentStruct)) {
                java.util.Map<String, String> merged = new java.util.LinkedHashMap<String, String>(structDefinitions.get(parentStruct));
                merged.putAll(members);
                members = merged;
            }
            structDefinitions.put(structName, members);
            
            StringBuilder result = new StringBuilder();
            result.append("// struct ").append(structName);
            if (parentStruct != null) result.append(" : ").append(parentStruct);
            result.append(" (flattened to variables by BSL converter)\n");
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Reads one declaration per line. It skips blank lines, comment lines, access labels and any
     * line that has both '(' and ')', which is treated as a method. It then removes a trailing
     * "//" comment and every ';', takes the first word as the type and splits the rest on commas.
     * Array sizes and initialisers are cut from each name, and only plain word names are kept.
     * Example: "int x, y[4], z = 1;" records x, y and z as int.
     */
    private static java.util.Map<String, String> parseStructMembers(String body) {
        java.util.Map<String, String> members = new java.util.LinkedHashMap<String, String>();
        for (String line : body.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("/*") ||
                line.equals("public:") || line.equals("private:") || line.equals("protected:") ||
                (line.contains("(") && line.contains(")"))) continue;
            
            int ci = line.indexOf("//");
            if (ci >= 0) line = line.substring(0, ci).trim();
            line = line.replace(";", "").trim();
            if (line.isEmpty()) continue;
            
            String[] parts = line.split("\\s+", 2);
            if (parts.length < 2) continue;
            
            String type = parts[0];
            String namesPart = parts[1];
            
            for (String name : namesPart.split(",")) {
                name = name.trim();
                name = name.split("[\\[=]")[0].trim();
                if (!name.isEmpty() && name.matches("\\w+")) members.put(name, type);
            }
        }
        return members;
    }
    
    /**
     * For each recorded struct, replaces a declaration at the start of a line, "S v;" or "S
     * v[N];", with a comment plus one variable per member named v_member, in member order. Scalars
     * get a type default and arrays keep [N] with no initialiser. Example for struct P {int a;
     * string s;}: "P p;" becomes "int p_a = 0;" and "string p_s = \"\";". Declarations that list
     * several names or have an initialiser are not matched.
     */
    private static String flattenStructInstances(String code) {
        for (java.util.Map.Entry<String, java.util.Map<String, String>> entry : structDefinitions.entrySet()) {
            String structName = entry.getKey();
            java.util.Map<String, String> members = entry.getValue();
            
            // The captured leading whitespace is repeated on each generated line. Because ^\s* may
            // span newlines, blank lines just before the declaration are part of that prefix.
            Pattern p = Pattern.compile("^(\\s*)" + Pattern.quote(structName) + "\\s+(\\w+)(\\s*\\[\\d+\\])?\\s*;", Pattern.MULTILINE);
            Matcher m = p.matcher(code);
            StringBuffer sb = new StringBuffer();
            
            while (m.find()) {
                String indent = m.group(1);
                String varName = m.group(2);
                String arrayPart = m.group(3);
                structInstances.put(varName, structName);
                
                StringBuilder result = new StringBuilder();
                result.append(indent).append("// ").append(structName).append(" ").append(varName);
                if (arrayPart != null) result.append(arrayPart);
                result.append(" (struct instance)\n");
                
                for (java.util.Map.Entry<String, String> member : members.entrySet()) {
                    String memberName = member.getKey();
                    String memberType = member.getValue();
                    result.append(indent).append(memberType).append(" ").append(varName).append("_").append(memberName);
                    if (arrayPart != null) result.append(arrayPart);
                    else result.append(" = ").append(getDefaultValue(memberType));
                    result.append(";\n");
                }
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(result.toString()));
            }
            m.appendTail(sb);
            code = sb.toString();
        }
        return code;
    }
    
    /**
     * The type is compared case-insensitively. Any type not listed here, and datetime as well,
     * gets "0".
     */
    private static String getDefaultValue(String type) {
        switch (type.toLowerCase()) {
            case "string": return "\"\"";
            case "bool": return "false";
            case "color": return "clrNone";
            case "datetime": return "0";
            default: return "0";
        }
    }
    
    /**
     * Finds each class header, uses findMatchingBrace to get the full body (nested braces are
     * fine) and splices the converted functions in place of the class, including an optional ';'
     * after it. The matcher is rebuilt after each splice because the text has changed. The
     * replacement header "// class Name (converted ...)" has no '{' after the name, so it is never
     * matched again.
     */
    private static String convertClassDeclarations(String code) {
        Pattern classPattern = Pattern.compile("class\\s+(\\w+)(?:\\s*:\\s*(?:public\\s+)?(\\w+))?\\s*\\{");
        Matcher m = classPattern.matcher(code);
        
        while (m.find()) {
            classCount++;
            String className = m.group(1);
            int braceStart = m.end() - 1;
            int braceEnd = findMatchingBrace(code, braceStart);
            // When a class body's braces do not close, a warning is recorded and the loop stops.
            // That class and every class after it stay unconverted.
            if (braceEnd < 0) { warnings.add("Unmatched brace in class " + className); break; }
            
            String classBody = code.substring(braceStart + 1, braceEnd);
            String converted = convertClassBodyToFunctions(className, classBody);
            int endPos = braceEnd + 1;
            while (endPos < code.length() && Character.isWhitespace(code.charAt(endPos))) endPos++;
            if (endPos < code.length() && code.charAt(endPos) == ';') endPos++;
            
            String result = "// class " + className + " (converted to standalone functions)\n" + converted + "\n";
            code = code.substring(0, m.start()) + result + code.substring(endPos);
            m = classPattern.matcher(code);
        }
        return code;
    }
    
    /**
     * Walks the body one method at a time. Text between methods, such as field declarations, is
     * copied as trimmed lines. Each method body is delimited with findMatchingBrace, and "this."
     * and "this->" are stripped from it. The matcher region is then moved past that body, so
     * blocks like "if (x) {" inside a method are never taken for methods.
     */
    private static String convertClassBodyToFunctions(String className, String body) {
        StringBuilder sb = new StringBuilder();
        body = body.replaceAll("(?m)^\\s*(public|private|protected)\\s*:\\s*$", "");
        
        // The groups are: an optional static/virtual prefix (not emitted), an optional return
        // type, the name (a leading '~' marks a destructor) and a parameter list that contains no
        // ')'. A constructor has no return type, so group 2 is null for it.
        Pattern methodPattern = Pattern.compile(
            "((?:static\\s+)?(?:virtual\\s+)?)(?:(\\w+)\\s+)?(~?\\w+)\\s*\\(([^)]*)\\)\\s*(?:const)?\\s*\\{"
        );
        Matcher m = methodPattern.matcher(body);
        int lastEnd = 0;
        boolean hasConstructor = false;
        
        while (m.find()) {
            String between = body.substring(lastEnd, m.start()).trim();
            if (!between.isEmpty()) {
                for (String line : between.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.matches("(public|private|protected):")) {
                        sb.append(line).append("\n");
                    }
                }
            }
            
            String returnType = m.group(2);
            String methodName = m.group(3);
            String params = m.group(4);
            int braceStart = m.end() - 1;
            int braceEnd = findMatchingBrace(body, braceStart);
            // If a method's braces do not close, the loop stops. Everything from the end of the
            // last handled method onward is then copied as plain lines by the loop below.
            if (braceEnd < 0) break;
            
            String methodBody = body.substring(braceStart + 1, braceEnd);
            
            // Example: in class Trade, `bool Open(int t) {` becomes `bool Trade_Open(int t) {`. The
            // constructor becomes `void Trade_Create(...)`, which `new Trade(...)` calls; the
            // destructor is replaced by a comment.
            if (!methodName.equals(className) && !methodName.startsWith("~")) {
                String newName = className + "_" + methodName;
                sb.append(returnType).append(" ").append(newName).append("(").append(params).append(") {\n");
                methodBody = methodBody.replace("this.", "").replace("this->", "");
                sb.append(methodBody).append("\n}\n\n");
            } else if (methodName.equals(className)) {
                hasConstructor = true;
                sb.append("void ").append(className).append("_Create(").append(params).append(") {\n");
                sb.append(methodBody.replace("this.", "").replace("this->", "")).append("\n}\n\n");
            } else {
                sb.append("// ").append(className).append(" ").append(methodName).append("() skipped\n");
            }
            
            lastEnd = braceEnd + 1;
            // Setting the region resets the matcher, so the next find starts right after the
            // closing brace of the method just emitted.
            m.region(lastEnd, body.length());
        }
        // Copies text after the last method, such as fields declared at the end of the class, one
        // trimmed line at a time.
        for (String line : body.substring(lastEnd).trim().split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.matches("(public|private|protected):")) {
                sb.append(line).append("\n");
            }
        }
        // A class without a constructor still gets the ClassName_Create that `new ClassName()` calls.
        if (!hasConstructor) sb.append("void ").append(className).append("_Create() {}\n");
        return sb.toString();
    }
    
    private static int findMatchingBrace(String code, int openPos) {
        int depth = 1;
        boolean inString = false, inLineComment = false, inBlockComment = false;
        
        for (int i = openPos + 1; i < code.length(); i++) {
            char c = code.charAt(i);
            char prev = i > 0 ? code.charAt(i - 1) : '\0';
            char next = i + 1 < code.length() ? code.charAt(i + 1) : '\0';
            
            if (inLineComment) { if (c == '\n') inLineComment = false; continue; }
            // A block comment ends at a '/' whose previous character is '*'.
            if (inBlockComment) { if (c == '/' && prev == '*') inBlockComment = false; continue; }
            if (c == '/' && next == '/') { inLineComment = true; continue; }
            if (c == '/' && next == '*') { inBlockComment = true; continue; }
            if (c == '"' && prev != '\\') { inString = !inString; continue; }
            if (inString) continue;
            
            if (c == '{') depth++;
            if (c == '}') { depth--; if (depth == 0) return i; }
        }
        return -1;
    }
    
    /**
     * For each flattened variable and each member of its struct, rewrites "v.m" to "v_m" and
     * "v[i].m" to "v_m[i]", matching the names flattenStructInstances created. Example:
     * "bars[i+1].high" becomes "bars_high[i+1]". The leading \b stops a match inside a longer name
     * such as "xp.a" when the variable is p, and the index may not contain ']'.
     */
    private static String resolveStructMemberAccess(String code) {
        for (java.util.Map.Entry<String, String> instance : structInstances.entrySet()) {
            String varName = instance.getKey();
            String structName = instance.getValue();
            java.util.Map<String, String> members = structDefinitions.get(structName);
            if (members == null) continue;
            
            for (String memberName : members.keySet()) {
                code = Pattern.compile("\\b" + Pattern.quote(varName) + "\\." + Pattern.quote(memberName))
                    .matcher(code).replaceAll(varName + "_" + memberName);
                code = Pattern.compile("\\b" + Pattern.quote(varName) + "\\[([^\\]]+)\\]\\." + Pattern.quote(memberName))
                    .matcher(code).replaceAll(varName + "_" + memberName + "[$1]");
            }
        }
        return code;
    }
    
    /**
     * Only function-like macros are converted: the name must be followed directly by '(' and the
     * body must sit on the same line after a space or tab. Object-like #defines, including those
     * produced by convertEnums, are left alone. Parameters written without a type receive the
     * guessed return type. Example: "#define MAX(a,b) a>b?a:b" becomes "double MAX(double a,
     * double b) { return a>b?a:b; }". Each conversion raises both defineCount and macroFuncCount.
     */
    private static String convertDefines(String code) {
        Pattern p = Pattern.compile("#define\\s+(\\w+)\\(([^)]+)\\)[ \\t]+(.+?)\\s*$", Pattern.MULTILINE);
        Matcher m = p.matcher(code);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            defineCount++;
            macroFuncCount++;
            String macroName = m.group(1);
            String params = m.group(2);
            String body = m.group(3);
            String[] paramArray = params.split("\\s*,\\s*");
            String returnType = detectMacroReturnType(body);
            
            StringBuilder result = new StringBuilder();
            result.append("// Macro ").append(macroName).append(" converted to function\n");
            result.append(returnType).append(" ").append(macroName).append("(");
            
            for (int i = 0; i < paramArray.length; i++) {
                if (i > 0) result.append(", ");
                String param = paramArray[i].trim();
                if (param.contains(" ")) result.append(param);
                else result.append(returnType).append(" ").append(param);
            }
            
            result.append(") { return ").append(body).append("; }");
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Checks substrings in order: a double quote or StringConcatenate means string, "&&" or "||"
     * means bool, and anything else means double, comparisons like "a>b" included.
     */
    private static String detectMacroReturnType(String body) {
        if (body.contains("StringConcatenate") || body.contains("\"")) return "string";
        if (body.contains("&&") || body.contains("||")) return "bool";
        return "double";
    }
    
    /**
     * Only extern declarations of the listed types are counted, but every "extern" followed by
     * whitespace is rewritten to "input", and so is every "sinput". protectMutatedInputs has to
     * run after this, because it looks only for input declarations.
     */
    private static String convertExternToInput(String code) {
        Matcher m = Pattern.compile("extern\\s+(int|double|bool|string|color|datetime|long|float|short|char|uchar|uint|ulong|ushort)\\s+").matcher(code);
        while (m.find()) externCount++;
        code = Pattern.compile("extern\\s+").matcher(code).replaceAll("input ");
        code = Pattern.compile("sinput\\s+").matcher(code).replaceAll("input ");
        code = protectMutatedInputs(code);
        return code;
    }
    
    /**
     * Inputs that the strategy assigns to while it runs keep their names as
     * inputs, and the strategy works on a separate working copy of each,
     * seeded once at startup.
     */
    private static String protectMutatedInputs(String code) {
        // 1. The settings that are actually declared as inputs.
        java.util.Map<String, String> types = new java.util.LinkedHashMap<String, String>();
        // Only inputs with one of these eight types and an "=" initialiser are considered. An
        // input without an initialiser, or of any other type, is never redirected.
        Matcher decl = Pattern.compile(
            "(?m)^\\s*input\\s+(int|double|bool|string|color|datetime|long|float)\\s+([A-Za-z_]\\w*)\\s*=")
            .matcher(code);
        while (decl.find()) types.put(decl.group(2), decl.group(1));
        if (types.isEmpty()) return code;
        
        // 2. Do any of them get assigned? An initializer on an input line
        //    (`input double CommissionRate = 0.0002;`) is a default, not the
        //    strategy changing the value while it runs.
        java.util.Set<String> mutated = new java.util.LinkedHashSet<String>();
        for (String name : types.keySet()) {
            // The lookbehind (?<![\w.]) rules out longer names and member accesses, and "=(?!=)"
            // keeps "==" out. Example: "Lots = Lots*2;" marks Lots, while "if (Lots == 0)", "Lots
            // >= 1" and "o.Lots = 1" do not.
            Matcher a = Pattern.compile("(?<![\\w.])" + Pattern.quote(name)
                + "\\s*(?:\\+\\+|--|=(?!=)|\\+=|-=|\\*=|/=)").matcher(code);
            while (a.find()) {
                // The line runs from the previous newline to one character past the match. With no
                // earlier newline, lastIndexOf returns -1 and the slice starts at 0. A single
                // assignment outside an input line is enough to mark the name, hence the break.
                String line = code.substring(code.lastIndexOf('\n', a.start()) + 1,
                    Math.min(code.length(), a.end() + 1)).trim();
                if (line.startsWith("input ")) continue;     // the default itself
                mutated.add(name);
                break;
            }
        }
        if (mutated.isEmpty()) return code;
        
        // 3. Redirect this file's own references to the working copy.
        //    Member accesses (`obj.SL_Price`) are left alone.
        for (String name : mutated) {
            // Every standalone occurrence is renamed, the declaration itself included; "(?![\w])"
            // leaves longer names such as LotsMax alone. Example: "input double Lots = 0.1;" first
            // becomes "input double Lots_v = 0.1;", and the next loop puts the input's own name
            // back.
            code = Pattern.compile("(?<![\\w.])" + Pattern.quote(name) + "(?![\\w])")
                .matcher(code).replaceAll(name + "_v");
        }
        // The input keeps its own name so the trader still sees it.
        for (String name : mutated) {
            code = Pattern.compile("(?m)^(\\s*input\\s+\\w+\\s+)" + Pattern.quote(name) + "_v\\b")
                .matcher(code).replaceAll("$1" + name);
        }
        
        // 4. Working copies under the input block.
        StringBuilder copies = new StringBuilder();
        copies.append("\n//---- working copies of settings the strategy adjusts at run time\n");
        for (String name : mutated) {
            copies.append(types.get(name)).append(' ').append(name).append("_v;\n");
        }
        // The working-copy declarations go right after the text of the last input line that has an
        // initialiser. If there is no such line, they go at the very top.
        String lastInput = findInputBlockEnd(code);
        if (lastInput != null) {
            code = code.replace(lastInput, lastInput + copies);
        } else {
            code = copies + code;
        }
        
        // 5. Seed them once, at the top of init().
        StringBuilder seed = new StringBuilder();
        for (String name : mutated) {
            seed.append("   ").append(name).append("_v = ").append(name).append(";\n");
        }
        // The seeding assignments are placed at the top of the init function, so each copy starts
        // from the input's value before any other init code runs.
        code = insertAtInitStart(code, seed.toString());
        
        mutatedInputNames.addAll(mutated);
        return code;
    }
    
    /**
     * Returns the matched text of the last input declaration that has an initialiser and ends with
     * ';', or null. Because ^\s* may span newlines, blank lines before it can be part of the
     * returned text.
     */
    private static String findInputBlockEnd(String code) {
        Matcher last = Pattern.compile(
            "(?m)^\\s*input\\s+\\w+\\s+[A-Za-z_]\\w*\\s*=[^;]*;").matcher(code);
        String lastDecl = null;
        while (last.find()) lastDecl = last.group();
        return lastDecl;
    }
    
    /**
     * Inserts the text right after the opening brace of the first parameterless init() or OnInit()
     * that returns int or void. If there is none, it appends a new OnInit that returns
     * INIT_SUCCEEDED. This runs before convertEventHandlers, so an old-style "int init()" is found
     * here and renamed later.
     */
    private static String insertAtInitStart(String code, String text) {
        if (text.isEmpty()) return code;
        Matcher init = Pattern.compile("((?:int|void)\\s+(?:OnInit|init)\\s*\\(\\s*\\)\\s*\\{)")
            .matcher(code);
        if (init.find()) {
            return code.substring(0, init.end()) + "\n" + text + code.substring(init.end());
        }
        // The file has no init() at all - create one.
        return code + "\n\nint OnInit() {\n" + text + "   return INIT_SUCCEEDED;\n}\n";
    }
    
    /**
     * Renames parameterless init() and deinit() to "int OnInit()" and "void OnDeinit(int reason)".
     * Each counter is raised at most once, even when several matches are replaced. "\s+init"
     * cannot match "OnInit", because the whitespace has to come directly before "init". Four
     * #property lines become comments and "#property strict" is removed.
     */
    private static String convertEventHandlers(String code) {
        Matcher matcher = Pattern.compile("(?:int|void)\\s+init\\s*\\(\\s*\\)").matcher(code);
        if (matcher.find()) { initCount++; code = matcher.replaceAll("int OnInit()"); }
        
        matcher = Pattern.compile("(?:int|void)\\s+deinit\\s*\\(\\s*\\)").matcher(code);
        if (matcher.find()) { deinitCount++; code = matcher.replaceAll("void OnDeinit(int reason)"); }
        
        code = code.replaceAll("#property\\s+strict\\s*\n?", "");
        code = code.replaceAll("#property\\s+version\\s+(\"[^\"]*\")\\s*\n?", "// version $1\n");
        code = code.replaceAll("#property\\s+description\\s+(\"[^\"]*\")\\s*\n?", "// description $1\n");
        code = code.replaceAll("#property\\s+link\\s+(\"[^\"]*\")\\s*\n?", "// link $1\n");
        code = code.replaceAll("#property\\s+copyright\\s+(\"[^\"]*\")\\s*\n?", "// copyright $1\n");
        
        // Drops const from the OnDeinit parameter and gives a void OnInit an int return, so
        // existing new-style handlers end up with the same signatures as renamed ones.
        code = Pattern.compile("void\\s+OnDeinit\\s*\\(\\s*const\\s+int\\s+(\\w+)\\s*\\)").matcher(code).replaceAll("void OnDeinit(int $1)");
        code = Pattern.compile("void\\s+OnInit\\s*\\(\\s*\\)").matcher(code).replaceAll("int OnInit()");
        return code;
    }
    
    /**
     * Strips one pair of parentheses from a return value only when the value contains no ')'.
     * "return (x);" becomes "return x;", while "return (f(x));" and "return (a)+(b);" stay as they
     * are. fixCommonIssues applies the same rewrite again later.
     */
    private static String convertReturnStatements(String code) {
        // Убираем лишние скобки в return
        code = Pattern.compile("return\\s*\\(\\s*([^)]*?)\\s*\\)\\s*;").matcher(code).replaceAll("return $1;");
        // return ; -> return;
        code = Pattern.compile("return\\s+;").matcher(code).replaceAll("return;");
        return code;
    }
    
    private static String convertDeprecatedFunctions(String code) {
        return code;
    }
    
    /**
     * Maps unsigned and small integer types to int or long, and float to double, by whole-word
     * replacement across the whole text, strings and comments included. "char" followed by '*' is
     * kept. static is removed only at the start of a line before the six listed types. The six
     * modifier words are removed wherever they appear.
     */
    private static String convertTypeModifiers(String code) {
        // === Числовые типы C++ -> BSL ===
        code = code.replaceAll("\\buchar\\b", "int");
        code = code.replaceAll("\\bushort\\b", "int");
        code = code.replaceAll("\\buint\\b", "int");
        code = code.replaceAll("\\bulong\\b", "long");
        code = code.replaceAll("\\bchar\\b(?!\\s*\\*)", "int");  // char -> int, но не char*
        code = code.replaceAll("\\bfloat\\b", "double");
        
        code = code.replaceAll("(?m)^(\\s*)static\\s+(int|double|bool|string|long|datetime)\\s+", "$1$2 ");
        code = code.replaceAll("\\bvirtual\\s+", "");
        code = code.replaceAll("\\boverride\\b", "");
        code = code.replaceAll("\\binline\\s+", "");
        code = code.replaceAll("\\bexplicit\\s+", "");
        code = code.replaceAll("\\bregister\\s+", "");
        code = code.replaceAll("\\bvolatile\\s+", "");
        return code;
    }
    
    private static String cleanupOOPConstructs(String code) {
        // new ClassName(args) -> ClassName_Create(args)  /* new converted */
        code = Pattern.compile("new\\s+(\\w+)\\s*\\(([^)]*)\\)").matcher(code).replaceAll("$1_Create($2) /* new converted */");
        code = Pattern.compile("delete\\s+(\\w+)\\s*;").matcher(code).replaceAll("// delete $1; // not needed in BSL");
        code = code.replace("this.", "");
        code = code.replace("this->", "");
        code = code.replace("->", ".");
        // BSL: sizeof(x) -> 8 (приблизительно, для double)
        code = Pattern.compile("sizeof\\s*\\(([^)]+)\\)").matcher(code).replaceAll("8 /* sizeof($1) */");
        // BSL: убираем template<...>
        code = Pattern.compile("template\\s*<[^>]+>\\s*").matcher(code).replaceAll("// template removed: ");
        return code;
    }
    
    /**
     * Final catch-all pass, run after every other rewrite, so it also edits comments the earlier
     * passes produced. ";;" is collapsed unless a ')' follows later on the same line with no '('
     * before it, which keeps "for(;;)" intact. Named constants are replaced by literal values, and
     * several conversion functions are renamed.
     */
    private static String fixCommonIssues(String code) {
        code = code.replaceAll(";;(?![^(\\n]*\\))", ";");
        code = code.replaceAll("else\\s*\\{\\s*\\}", "else { /* empty */ }");
        code = code.replaceAll("#undef\\s+\\w+", "// #undef removed");
        
        code = code.replaceAll("\\bSTO_LOWHIGH\\b", "0");
        code = code.replaceAll("\\bSTO_CLOSECLOSE\\b", "1");
        
        code = code.replaceAll("\\(\\s*const\\s+", "(");
        code = code.replaceAll(",\\s*const\\s+", ", ");
        code = code.replaceAll("return\\s*\\(\\s*([^)]*?)\\s*\\)\\s*;", "return $1;");
        code = code.replaceAll("#include\\s*<stdlib\\.bsh>", "// #include <stdlib.bsh> // ErrorDescription() is built-in in BSL");
        
        code = code.replaceAll("\\bCLR_NONE\\b", "-1 /* CLR_NONE */");
        // Input string settings whose names look like section labels (Note, Note2, S1_xSetting,
        // x_Setting_Group) become "// === text ===" section comments. extern has already become
        // input by this point.
        code = Pattern.compile("(?:input|extern)\\s+string\\s+(Note\\d*|S\\d+_\\w+Setting|\\w+_Setting_Group|\\w+Setting_Group)\\s*=\\s*\"([^\"]*)\"\\s*;").matcher(code).replaceAll("// === $2 ===");
        
        code = Pattern.compile("\\bstd::string\\b").matcher(code).replaceAll("string");
        code = Pattern.compile("\\bstd::cout\\b.*?\\n").matcher(code).replaceAll("// cout removed\n");
        
        // The cast becomes IntegerToString(x), and the rename a few lines further down turns it
        // into IntegerToStr(x).
        code = Pattern.compile("\\(string\\)(\\w+)").matcher(code).replaceAll("IntegerToString($1)");
        
        // Each replacement keeps the original name in a trailing comment. These are whole-word
        // matches over the whole text, so occurrences inside strings and comments change too.
        code = code.replaceAll("\\bNULL\\b", "0 /* NULL */");
        code = code.replaceAll("\\bEMPTY_VALUE\\b", "2147483647 /* EMPTY_VALUE */");
        code = code.replaceAll("\\bWHOLE_ARRAY\\b", "0 /* WHOLE_ARRAY */");
        
        code = code.replaceAll("\\bINT_MAX\\b", "2147483647");
        code = code.replaceAll("\\bINT_MIN\\b", "-2147483648");
        code = code.replaceAll("\\bDBL_MAX\\b", "1.7976931348623158e+308");
        code = code.replaceAll("\\bDBL_MIN\\b", "2.2250738585072014e-308");
        code = code.replaceAll("\\bDBL_EPSILON\\b", "2.2204460492503131e-016");
        code = code.replaceAll("\\bStringToDouble\\b", "StrToDouble");
        code = code.replaceAll("\\bStringToInteger\\b", "StrToInteger");
        code = code.replaceAll("\\bDoubleToString\\b", "DoubleToStr");
        code = code.replaceAll("\\bIntegerToString\\b", "IntegerToStr");
        code = code.replaceAll("\\bCharToString\\b", "CharToStr");
        
        // Example: C'255,0,0' becomes C(255,0,0), and a D'text' literal becomes StrToTime("text").
        code = Pattern.compile("C'(\\d+),(\\d+),(\\d+)'").matcher(code).replaceAll("C($1,$2,$3)");
        code = Pattern.compile("D'([^']+)'").matcher(code).replaceAll("StrToTime(\"$1\")");
        
        // === Исправление const-переменных ===
        code = Pattern.compile("(?m)^(\\s*)const\\s+(int|double|bool|string|long|float)\\s+(\\w+)\\s*=\\s*([^;]+);").matcher(code).replaceAll("$1#define $3 $4 // const $2");
        code = code.replaceAll("(?m)^(\\s*)const\\s+(int|double|bool|string|long)\\s+", "$1$2 ");
        
        // === Исправление for(int a=0,b=1;...) — убираем комментарии-мусор ===
        code = code.replaceAll("/\\* BSL: split multi-var for loop \\*/ ", "");
        
        // === Константы таймфреймов ===
        code = code.replaceAll("\\bPERIOD_M1\\b", "1");
        code = code.replaceAll("\\bPERIOD_M5\\b", "5");
        code = code.replaceAll("\\bPERIOD_M15\\b", "15");
        code = code.replaceAll("\\bPERIOD_M30\\b", "30");
        code = code.replaceAll("\\bPERIOD_H1\\b", "60");
        code = code.replaceAll("\\bPERIOD_H4\\b", "240");
        code = code.replaceAll("\\bPERIOD_D1\\b", "1440");
        code = code.replaceAll("\\bPERIOD_W1\\b", "10080");
        code = code.replaceAll("\\bPERIOD_MN1\\b", "43200");
        code = code.replaceAll("\\bPERIOD_CURRENT\\b", "Period()");
        
        // === Прочие константы ===
        code = code.replaceAll("\\bEMPTY\\b(?!_VALUE)", "0");      // EMPTY -> 0 но не EMPTY_VALUE
        code = code.replaceAll("\\bWRONG_VALUE\\b", "-1");         // WRONG_VALUE -> -1
        
        // === Указатели C++ — BSL их не поддерживает ===
        code = Pattern.compile("GetPointer\\s*\\(\\s*(\\w+)\\s*\\)").matcher(code).replaceAll("$1 /* GetPointer */");
        code = code.replaceAll("\\bPOINTER_DYNAMIC\\b", "1");
        code = code.replaceAll("\\bPOINTER_AUTOMATIC\\b", "2");
        code = code.replaceAll("\\bPOINTER_INVALID\\b", "0");
        
        // === Исправление #define с обратным слэшем (многострочный) ===
        code = Pattern.compile("#define\\s+(\\w+)\\s+([^\\\\\n]+)\\\\\\s*\n\\s*(.+)").matcher(code).replaceAll("#define $1 $2 $3");
        return code;
    }
    
    /**
     * Reads the static state left by the latest convert call. original and converted are used only
     * to count lines. The total is the sum of all twelve counters, and the redirected inputs and
     * the warnings are listed separately.
     */
    public static String getConversionReport(String original, String converted) {
        StringBuilder report = new StringBuilder();
        report.append("═══ M4→BSL Conversion Report (v5.4) ═══\n\n");
        int total = externCount + initCount + startCount + deinitCount +
                   includeCount + importCount + enumCount + structCount +
                   defineCount + classCount + preprocessorCount + macroFuncCount;
        report.append("Total conversions: ").append(total).append("\n\n");
        if (externCount > 0) report.append("  ✅ extern → input: ").append(externCount).append("\n");
        if (!mutatedInputNames.isEmpty()) {
            report.append("\n  ⚠ Settings the strategy changes while running: "
                          ).append(mutatedInputNames.size()).append("\n");
            for (String n : mutatedInputNames) {
                report.append("      ").append(n).append("  ->  working copy ").append(n).append("_v\n");
            }
            report.append("      A BSL input is read only, so each of these keeps its\n");
            report.append("      name in the settings dialog and the strategy now works\n");
            report.append("      on a copy that is seeded once at startup.\n");
        }
        if (initCount > 0) report.append("  ✅ init() → OnInit(): ").append(initCount).append("\n");
        if (startCount > 0) report.append("  ✅ start() → OnTick(): ").append(startCount).append("\n");
        if (deinitCount > 0) report.append("  ✅ deinit() → OnDeinit(): ").append(deinitCount).append("\n");
        if (includeCount > 0) report.append("  ✅ #include converted: ").append(includeCount).append("\n");
        if (importCount > 0) report.append("  ✅ #import (DLL): ").append(importCount).append("\n");
        if (enumCount > 0) report.append("  ✅ enum → constants: ").append(enumCount).append("\n");
        if (structCount > 0) report.append("  ✅ struct → variables: ").append(structCount).append("\n");
        if (classCount > 0) report.append("  ✅ class → functions: ").append(classCount).append("\n");
        if (defineCount > 0) report.append("  ✅ #define: ").append(defineCount).append("\n");
        if (macroFuncCount > 0) report.append("  ✅ macro → function: ").append(macroFuncCount).append("\n");
        if (preprocessorCount > 0) report.append("  ✅ #ifdef resolved: ").append(preprocessorCount).append("\n");
        if (!warnings.isEmpty()) {
            report.append("\n⚠️ Warnings:\n");
            for (String w : warnings) report.append("  - ").append(w).append("\n");
        }
        int linesBefore = countLines(original);
        int linesAfter = countLines(converted);
        report.append("\nLines: ").append(linesBefore).append(" → ").append(linesAfter).append("\n");
        if (total == 0) report.append("\n  No changes needed - code is BSL compatible!\n");
        return report.toString();
    }
    
    /**
     * Returns fixed text. It is not derived from what the conversion passes handle.
     */
    public static String getSupportedFunctions() {
        StringBuilder sb = new StringBuilder();
        sb.append("═══ BSL Supported Functions (no conversion needed) ═══\n\n");
        sb.append("Trading: OrderSend, OrderClose, OrderModify, OrderDelete, OrderSelect\n");
        sb.append("Account: AccountBalance, AccountEquity, AccountFreeMargin, etc.\n");
        sb.append("Indicators: iMA, iRSI, iMACD, iStochastic, iBands, iATR, etc.\n");
        sb.append("Math: MathAbs, MathSqrt, MathPow, MathFloor, MathCeil, etc.\n");
        sb.append("String: StringLen, StringSubstr, StringFind, StringConcatenate, etc.\n");
        sb.append("Array: ArraySize, ArrayResize, ArraySort, ArrayCopy, etc.\n");
        sb.append("Time: TimeCurrent, TimeLocal, Year, Month, Day, Hour, Minute\n");
        sb.append("Objects: ObjectCreate, ObjectDelete, ObjectSet, ObjectGet, etc.\n");
        sb.append("Properties: #property indicator_*, SetIndexBuffer, SetIndexStyle\n");
        sb.append("Constants: 400+ (OP_*, MODE_*, PRICE_*, PERIOD_*, OBJ_*, etc.)\n");
        sb.append("Colors: 140 color constants (clrRed, LimeGreen, Gold, etc.)\n");
        return sb.toString();
    }
    
    /**
     * Clears every counter and every shared collection. The struct tables must be cleared, or a
     * previous file's definitions would flatten matching names in the next one.
     */
    private static void resetCounters() {
        externCount = 0; initCount = 0; startCount = 0; deinitCount = 0;
        mutatedInputNames.clear();
        includeCount = 0; importCount = 0; enumCount = 0; structCount = 0;
        defineCount = 0; classCount = 0; preprocessorCount = 0;
        macroFuncCount = 0; warnings.clear(); structDefinitions.clear();
        structInstances.clear();
    }
    
    /**
     * split drops trailing empty strings, so trailing blank lines are not counted: "a\nb\n\n"
     * counts as 2.
     */
    private static int countLines(String text) {
        if (text == null || text.isEmpty()) return 0;
        return text.split("\n").length;
    }
}
