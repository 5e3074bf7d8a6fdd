/*
 * Turns source text into tokens in a single pass. tokenize looks at the character at pos and hands
 * off to one reader method per token kind. Each reader consumes its text only through advance,
 * which keeps line and column in step with pos, and appends to the shared tokens list. Problems go
 * to the shared errors list, and the token is still emitted where possible so scanning can go on.
 * The first tokenize call does all the work, and later calls return the same list.
 */
package com.zalronix.bsl.ast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns BSL source text into the token list the Parser reads. Lines and columns start at 1 and
 * point at a token's first character. Comments, whitespace and line breaks are dropped; the list
 * always ends with an EOF token. Problems are collected in getErrors() rather than thrown.
 */
public class Lexer {

    /**
     * Matched exactly and case-sensitively against a whole word in readWord; a word not found here
     * becomes IDENTIFIER. Only the upper-case "NULL" is a keyword, so "null" is an identifier.
     */
    private static final Map<String, Token.TokenType> KEYWORDS = new HashMap<>();
    /**
     * Keyed by the name without its '#'. These are looked up only after a '#', so "else" here
     * never clashes with the KW_ELSE keyword.
     */
    private static final Map<String, Token.TokenType> DIRECTIVES = new HashMap<>();
    static {
        KEYWORDS.put("void", Token.TokenType.KW_VOID);
        KEYWORDS.put("bool", Token.TokenType.KW_BOOL);
        KEYWORDS.put("char", Token.TokenType.KW_CHAR);
        KEYWORDS.put("uchar", Token.TokenType.KW_UCHAR);
        KEYWORDS.put("short", Token.TokenType.KW_SHORT);
        KEYWORDS.put("ushort", Token.TokenType.KW_USHORT);
        KEYWORDS.put("int", Token.TokenType.KW_INT);
        KEYWORDS.put("uint", Token.TokenType.KW_UINT);
        KEYWORDS.put("long", Token.TokenType.KW_LONG);
        KEYWORDS.put("ulong", Token.TokenType.KW_ULONG);
        KEYWORDS.put("float", Token.TokenType.KW_FLOAT);
        KEYWORDS.put("double", Token.TokenType.KW_DOUBLE);
        KEYWORDS.put("string", Token.TokenType.KW_STRING);
        KEYWORDS.put("datetime", Token.TokenType.KW_DATETIME);
        KEYWORDS.put("color", Token.TokenType.KW_COLOR);
        KEYWORDS.put("const", Token.TokenType.KW_CONST);
        KEYWORDS.put("static", Token.TokenType.KW_STATIC);
        KEYWORDS.put("input", Token.TokenType.KW_INPUT);
        KEYWORDS.put("sinput", Token.TokenType.KW_SINPUT);
        KEYWORDS.put("extern", Token.TokenType.KW_EXTERN);
        KEYWORDS.put("if", Token.TokenType.KW_IF);
        KEYWORDS.put("else", Token.TokenType.KW_ELSE);
        KEYWORDS.put("switch", Token.TokenType.KW_SWITCH);
        KEYWORDS.put("case", Token.TokenType.KW_CASE);
        KEYWORDS.put("default", Token.TokenType.KW_DEFAULT);
        KEYWORDS.put("for", Token.TokenType.KW_FOR);
        KEYWORDS.put("while", Token.TokenType.KW_WHILE);
        KEYWORDS.put("do", Token.TokenType.KW_DO);
        KEYWORDS.put("break", Token.TokenType.KW_BREAK);
        KEYWORDS.put("continue", Token.TokenType.KW_CONTINUE);
        KEYWORDS.put("return", Token.TokenType.KW_RETURN);
        KEYWORDS.put("class", Token.TokenType.KW_CLASS);
        KEYWORDS.put("struct", Token.TokenType.KW_STRUCT);
        KEYWORDS.put("enum", Token.TokenType.KW_ENUM);
        KEYWORDS.put("public", Token.TokenType.KW_PUBLIC);
        KEYWORDS.put("private", Token.TokenType.KW_PRIVATE);
        KEYWORDS.put("protected", Token.TokenType.KW_PROTECTED);
        KEYWORDS.put("virtual", Token.TokenType.KW_VIRTUAL);
        KEYWORDS.put("override", Token.TokenType.KW_OVERRIDE);
        KEYWORDS.put("new", Token.TokenType.KW_NEW);
        KEYWORDS.put("delete", Token.TokenType.KW_DELETE);
        KEYWORDS.put("this", Token.TokenType.KW_THIS);
        KEYWORDS.put("operator", Token.TokenType.KW_OPERATOR);
        KEYWORDS.put("template", Token.TokenType.KW_TEMPLATE);
        KEYWORDS.put("typename", Token.TokenType.KW_TYPENAME);
        KEYWORDS.put("NULL", Token.TokenType.KW_NULL);
        KEYWORDS.put("true", Token.TokenType.KW_TRUE);
        KEYWORDS.put("false", Token.TokenType.KW_FALSE);
        KEYWORDS.put("sizeof", Token.TokenType.KW_SIZEOF);

        DIRECTIVES.put("property", Token.TokenType.PP_PROPERTY);
        DIRECTIVES.put("define", Token.TokenType.PP_DEFINE);
        DIRECTIVES.put("undef", Token.TokenType.PP_UNDEF);
        DIRECTIVES.put("include", Token.TokenType.PP_INCLUDE);
        DIRECTIVES.put("import", Token.TokenType.PP_IMPORT);
        DIRECTIVES.put("ifdef", Token.TokenType.PP_IFDEF);
        DIRECTIVES.put("ifndef", Token.TokenType.PP_IFNDEF);
        DIRECTIVES.put("else", Token.TokenType.PP_ELSE);
        DIRECTIVES.put("endif", Token.TokenType.PP_ENDIF);
        DIRECTIVES.put("resource", Token.TokenType.PP_RESOURCE);
    }

    /** Operators longest first, so "<<=" wins over "<<" and "<". */
    private static final Object[][] OPERATORS = {
        {"<<=", Token.TokenType.OP_LSHIFT_ASSIGN}, {">>=", Token.TokenType.OP_RSHIFT_ASSIGN},
        {"++", Token.TokenType.OP_INCREMENT}, {"--", Token.TokenType.OP_DECREMENT}, {"+=", Token.TokenType.OP_PLUS_ASSIGN},
        {"-=", Token.TokenType.OP_MINUS_ASSIGN}, {"*=", Token.TokenType.OP_MULTIPLY_ASSIGN}, {"/=", Token.TokenType.OP_DIVIDE_ASSIGN},
        {"%=", Token.TokenType.OP_MODULO_ASSIGN}, {"&=", Token.TokenType.OP_AND_ASSIGN}, {"|=", Token.TokenType.OP_OR_ASSIGN},
        {"^=", Token.TokenType.OP_XOR_ASSIGN}, {"==", Token.TokenType.OP_EQUAL}, {"!=", Token.TokenType.OP_NOT_EQUAL},
        {"<=", Token.TokenType.OP_LESS_EQUAL}, {">=", Token.TokenType.OP_GREATER_EQUAL}, {"&&", Token.TokenType.OP_LOGICAL_AND},
        {"||", Token.TokenType.OP_LOGICAL_OR}, {"<<", Token.TokenType.OP_LEFT_SHIFT}, {">>", Token.TokenType.OP_RIGHT_SHIFT},
        {"::", Token.TokenType.OP_SCOPE}, {"->", Token.TokenType.OP_POINTER},
        {"+", Token.TokenType.OP_PLUS}, {"-", Token.TokenType.OP_MINUS}, {"*", Token.TokenType.OP_MULTIPLY}, {"/", Token.TokenType.OP_DIVIDE},
        {"%", Token.TokenType.OP_MODULO}, {"=", Token.TokenType.OP_ASSIGN}, {"<", Token.TokenType.OP_LESS}, {">", Token.TokenType.OP_GREATER},
        {"!", Token.TokenType.OP_LOGICAL_NOT}, {"&", Token.TokenType.OP_BITWISE_AND}, {"|", Token.TokenType.OP_BITWISE_OR},
        {"^", Token.TokenType.OP_BITWISE_XOR}, {"~", Token.TokenType.OP_BITWISE_NOT}, {"?", Token.TokenType.OP_TERNARY_Q},
        {":", Token.TokenType.OP_TERNARY_C}, {".", Token.TokenType.OP_MEMBER},
        {"(", Token.TokenType.LPAREN}, {")", Token.TokenType.RPAREN}, {"{", Token.TokenType.LBRACE}, {"}", Token.TokenType.RBRACE},
        {"[", Token.TokenType.LBRACKET}, {"]", Token.TokenType.RBRACKET}, {";", Token.TokenType.SEMICOLON}, {",", Token.TokenType.COMMA}
    };

    /**
     * Never null: the constructor turns a null source into an empty one, which yields just the EOF
     * token.
     */
    private final String source;
    private final List<Token> tokens = new ArrayList<>();
    private final List<LexError> errors = new ArrayList<>();
    /**
     * Index of the next unread character. line and column always describe this position, because
     * every reader moves pos only through advance.
     */
    private int pos = 0;
    private int line = 1;
    private int column = 1;

    public Lexer(String source) {
        this.source = source != null ? source : "";
    }

    /**
     * Reads the whole source. Calling it again returns the same list.
     */
    public List<Token> tokenize() {
        // A second call returns the cached list without rescanning, so errors are not recorded
        // twice. Once scanned, the list holds at least the EOF token, even for empty source.
        if (!tokens.isEmpty()) return tokens;
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // Line breaks are skipped like any whitespace; advance is what moves line on and
            // resets column to 1.
            if (c == '\n') {
                advance();
            } else if (Character.isWhitespace(c) || c == '\uFEFF') {
                advance();
            } else if (c == '/' && peek(1) == '/') {
                while (pos < source.length() && source.charAt(pos) != '\n') advance();
            } else if (c == '/' && peek(1) == '*') {
                skipBlockComment();
            } else if (c == '\\' && (peek(1) == '\n' || (peek(1) == '\r' && peek(2) == '\n'))) {
                // A line continuation counts as whitespace.
                advance();
            } else if (c == '#') {
                // A '#' starts a directive anywhere on a line, not only at line start.
                readDirective();
            } else if ((c == 'C' || c == 'D') && peek(1) == '\'') {
                // Checked before readWord, so C'255,0,0' becomes one COLOR_LITERAL and is not
                // lexed as the identifier C followed by a character literal. A lone C or D not
                // followed by a quote still falls through to readWord.
                readQuotedLiteral(c == 'C' ? Token.TokenType.COLOR_LITERAL : Token.TokenType.DATETIME_LITERAL);
            } else if (Character.isLetter(c) || c == '_') {
                // Character.isLetter accepts any Unicode letter, not only ASCII.
                readWord();
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek(1)))) {
                // ".5" starts a number, while a '.' followed by anything else reaches readOperator
                // as OP_MEMBER.
                readNumber();
            } else if (c == '"') {
                readString();
            } else if (c == '\'') {
                readChar();
            } else {
                // Every character not claimed above ends up here, including characters that start
                // no operator.
                readOperator();
            }
        }
        // At this point pos equals the source length, so the EOF offset is the length of the text
        // and its line and column are just past the last character.
        tokens.add(Token.createEof(line, column, pos));
        return tokens;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Returns the list itself rather than a copy.
     */
    public List<LexError> getErrors() {
        return errors;
    }

    /**
     * Past the end this returns '\0', which matches none of the characters callers compare
     * against, so lookahead near the end needs no bounds checks.
     */
    private char peek(int offset) {
        int i = pos + offset;
        return i < source.length() ? source.charAt(i) : '\0';
    }

    /**
     * Precondition: pos is less than the source length. Every character, including '\r' and a tab,
     * moves column by exactly one.
     */
    private char advance() {
        char c = source.charAt(pos++);
        if (c == '\n') {
            line++;
            column = 1;
        } else {
            column++;
        }
        return c;
    }

    private void error(String message, int l, int c) {
        errors.add(new LexError(message, l, c));
    }

    private void skipBlockComment() {
        int l = line, c = column;
        advance();
        advance();
        while (pos < source.length()) {
            if (source.charAt(pos) == '*' && peek(1) == '/') {
                advance();
                advance();
                return;
            }
            advance();
        }
        error("Unterminated comment", l, c);
    }

    private void readDirective() {
        // Spaces and tabs may sit between '#' and the name, and the name is letters only. For "#
        // define", the token text is "#define" while its offset still points at the '#'.
        int l = line, c = column, start = pos;
        advance();
        while (pos < source.length() && (source.charAt(pos) == ' ' || source.charAt(pos) == '\t')) advance();
        StringBuilder name = new StringBuilder();
        while (pos < source.length() && Character.isLetter(source.charAt(pos))) name.append(advance());
        Token.TokenType type = DIRECTIVES.get(name.toString());
        if (type == null) {
            error("Unknown preprocessor directive '#" + name + "'", l, c);
            // An unknown name, or a bare '#', becomes an UNKNOWN token holding the raw text from
            // '#' through the name. The rest of the line is then lexed as ordinary tokens.
            tokens.add(Token.createUnknown(source.substring(start, pos), l, c, start));
            return;
        }
        tokens.add(new Token(type, "#" + name, l, c, start));
        // Only include gets special path handling. A quoted path, as in #include "x.bsl", is left
        // to readString on the next loop turn.
        if (type == Token.TokenType.PP_INCLUDE) readSystemIncludePath();
    }

    /**
     * "#include <path>" keeps the path as one token between '<' and '>', so characters such as
     * '\' in it are not read as code.
     */
    private void readSystemIncludePath() {
        while (pos < source.length() && (source.charAt(pos) == ' ' || source.charAt(pos) == '\t')) advance();
        // If no '<' follows, nothing past the whitespace is consumed and normal scanning resumes.
        if (pos >= source.length() || source.charAt(pos) != '<') return;
        int end = pos + 1;
        while (end < source.length() && source.charAt(end) != '>' && source.charAt(end) != '\n') end++;
        if (end >= source.length() || source.charAt(end) != '>') return;
        // Produces up to three tokens: OP_LESS, the path as a STRING_LITERAL, and OP_GREATER. An
        // empty "<>" yields only the two operators.
        tokens.add(new Token(Token.TokenType.OP_LESS, "<", line, column, pos));
        advance();
        int l = line, c = column, start = pos;
        StringBuilder path = new StringBuilder();
        while (pos < end) path.append(advance());
        // The path is copied raw with no escape handling, so <lib\a.bsl> keeps its backslash.
        if (path.length() > 0) tokens.add(new Token(Token.TokenType.STRING_LITERAL, path.toString(), l, c, start));
        tokens.add(new Token(Token.TokenType.OP_GREATER, ">", line, column, pos));
        advance();
    }

    /** C'..' colour and D'..' date literals; the value is the text between the quotes, e.g. 255,0,0. */
    private void readQuotedLiteral(Token.TokenType type) {
        int l = line, c = column, start = pos;
        advance();
        advance();
        while (pos < source.length() && source.charAt(pos) != '\'' && source.charAt(pos) != '\n') advance();
        // The value skips the two-character prefix and excludes the closing quote. An unterminated
        // literal still produces a token holding the text up to the line break or end of input.
        String text = source.substring(start + 2, pos);
        if (pos >= source.length() || source.charAt(pos) != '\'') {
            error("Unterminated " + (type == Token.TokenType.COLOR_LITERAL ? "color" : "date") + " literal", l, c);
        } else {
            advance();
        }
        tokens.add(new Token(type, text, l, c, start));
    }

    private void readWord() {
        int l = line, c = column, start = pos;
        while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) advance();
        String word = source.substring(start, pos);
        Token.TokenType type = KEYWORDS.getOrDefault(word, Token.TokenType.IDENTIFIER);
        tokens.add(new Token(type, word, l, c, start));
    }

    private void readNumber() {
        int l = line, c = column, start = pos;
        char c0 = source.charAt(pos);
        char c1 = Character.toLowerCase(peek(1));
        // Handles the 0x, 0X, 0b and 0B prefixes. Hex digits are accepted in either case through
        // Character.digit with radix 16.
        if (c0 == '0' && (c1 == 'x' || c1 == 'b')) {
            advance();
            advance();
            int digitsStart = pos;
            while (pos < source.length() && (c1 == 'x'
                    ? Character.digit(source.charAt(pos), 16) >= 0
                    : (source.charAt(pos) == '0' || source.charAt(pos) == '1'))) advance();
            // A prefix with no digits, as in "0x", is reported and becomes INTEGER_LITERAL "0".
            // For "0xg", the 'g' then also draws a suffix error from checkNumberEnd.
            if (pos == digitsStart) error("Malformed " + (c1 == 'x' ? "hex" : "binary") + " number", l, c);
            String text = source.substring(start, pos);
            // With digits present, the value keeps its prefix, for example "0xFF".
            tokens.add(new Token(Token.TokenType.INTEGER_LITERAL, pos == digitsStart ? "0" : text, l, c, start));
            checkNumberEnd(l, c);
            return;
        }
        boolean isDouble = false;
        while (pos < source.length() && Character.isDigit(source.charAt(pos))) advance();
        // Any fraction point makes a double, including a trailing one: "1." is DOUBLE_LITERAL
        // "1.".
        if (pos < source.length() && source.charAt(pos) == '.') {
            isDouble = true;
            advance();
            while (pos < source.length() && Character.isDigit(source.charAt(pos))) advance();
        }
        if (pos < source.length() && (source.charAt(pos) == 'e' || source.charAt(pos) == 'E')) {
            // k is how far past the 'e' the first exponent digit must sit: 1 for "1e5" and 2 for
            // "1e-5". If no digit is there, the 'e' is not consumed. "1e" therefore gives
            // INTEGER_LITERAL "1" followed by an "Invalid number suffix 'e'" error.
            int k = 1;
            if (peek(1) == '+' || peek(1) == '-') k = 2;
            if (Character.isDigit(peek(k))) {
                isDouble = true;
                for (int i = 0; i < k; i++) advance();
                while (pos < source.length() && Character.isDigit(source.charAt(pos))) advance();
            }
        }
        String text = source.substring(start, pos);
        tokens.add(new Token(isDouble ? Token.TokenType.DOUBLE_LITERAL : Token.TokenType.INTEGER_LITERAL, text, l, c, start));
        checkNumberEnd(l, c);
    }

    /** A number running straight into letters, as in "12abc", is an error. */
    private void checkNumberEnd(int l, int c) {
        // The number's token is already added. This only consumes the trailing word, so it yields
        // a single error at the number's start: "12abc" gives INTEGER_LITERAL "12" plus one error
        // for 'abc'.
        if (pos < source.length() && (Character.isLetter(source.charAt(pos)) || source.charAt(pos) == '_')) {
            int start = pos;
            while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) advance();
            error("Invalid number suffix '" + source.substring(start, pos) + "'", l, c);
        }
    }

    /** The value is the text between the quotes with escape sequences resolved. */
    private void readString() {
        int l = line, c = column, start = pos;
        advance();
        StringBuilder sb = new StringBuilder();
        // A bare line break ends the scan, so a string cannot span lines except through a
        // backslash directly before the '\n'.
        while (pos < source.length() && source.charAt(pos) != '"' && source.charAt(pos) != '\n') {
            char ch = advance();
            // A backslash at the very end of input is kept as a literal backslash.
            if (ch == '\\' && pos < source.length()) {
                if (source.charAt(pos) == '\n') {
                    // A backslash immediately followed by '\n' is a line continuation: both
                    // characters are dropped from the value.
                    advance();
                } else {
                    sb.append(escape(advance()));
                }
            } else {
                sb.append(ch);
            }
        }
        // An unterminated string still adds a token holding whatever text was collected.
        if (pos >= source.length() || source.charAt(pos) != '"') {
            error("Unterminated string literal", l, c);
        } else {
            advance();
        }
        tokens.add(new Token(Token.TokenType.STRING_LITERAL, sb.toString(), l, c, start));
    }

    private void readChar() {
        int l = line, c = column, start = pos;
        advance();
        StringBuilder sb = new StringBuilder();
        // The literal may hold any number of characters: '' gives an empty CHAR_LITERAL and 'ab'
        // gives "ab", with no error for either.
        while (pos < source.length() && source.charAt(pos) != '\'' && source.charAt(pos) != '\n') {
            char ch = advance();
            sb.append(ch == '\\' && pos < source.length() ? escape(advance()) : ch);
        }
        if (pos >= source.length() || source.charAt(pos) != '\'') {
            error("Unterminated character literal", l, c);
        } else {
            advance();
        }
        tokens.add(new Token(Token.TokenType.CHAR_LITERAL, sb.toString(), l, c, start));
    }

    private static char escape(char ch) {
        // Only n, t, r and 0 are translated. Any other escaped character stands for itself, so \"
        // gives a quote and \\ gives a backslash.
        switch (ch) {
            case 'n': return '\n';
            case 't': return '\t';
            case 'r': return '\r';
            case '0': return '\0';
            default: return ch;
        }
    }

    private void readOperator() {
        int l = line, c = column, start = pos;
        // The first entry that matches wins, so table order decides the result. In "a<<=b", "<<="
        // is tried before "<<" and "<" and produces one OP_LSHIFT_ASSIGN token.
        for (Object[] op : OPERATORS) {
            String text = (String) op[0];
            if (source.startsWith(text, pos)) {
                for (int i = 0; i < text.length(); i++) advance();
                tokens.add(new Token((Token.TokenType) op[1], text, l, c, start));
                return;
            }
        }
        // A character no operator starts with is consumed alone, reported, and kept as an UNKNOWN
        // token so scanning continues with the next character.
        char ch = advance();
        error("Unexpected character '" + ch + "'", l, c);
        tokens.add(Token.createUnknown(String.valueOf(ch), l, c, start));
    }

    /** A lexical error with the line and column where the bad text starts. */
    public static class LexError {
        private final String message;
        private final int line;
        private final int column;

        public LexError(String message, int line, int column) {
            this.message = message;
            this.line = line;
            this.column = column;
        }

        public String getMessage() { return message; }
        public int getLine() { return line; }
        public int getColumn() { return column; }

        @Override
        public String toString() {
            return String.format("Error at line %d, column %d: %s", line, column, message);
        }
    }
}
