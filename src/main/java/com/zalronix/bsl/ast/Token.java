/*
 * Token is an immutable value that pairs a TokenType with the source text it was read from and its
 * location: line, column and position. The isKeyword, isOperator, isPreprocessor and isLiteral
 * checks match the enum constant's name by its prefix or suffix, so a new constant is classified
 * by how it is named. The isDelimiter, isDataType, isModifier and isAccessModifier checks list
 * their constants explicitly, so a new constant of those kinds must also be added to the matching
 * method. The createEof and createUnknown factories build the two special tokens.
 */
package com.zalronix.bsl.ast;

/**
 * Представление лексемы BSL.
 */
public class Token {
    
    /**
     * Тип лексемы.
     */
    public enum TokenType {
        // Литералы
        INTEGER_LITERAL,
        /**
         * Every constant in this group ends in "_LITERAL", which is the only thing isLiteral
         * tests. KW_TRUE, KW_FALSE and KW_NULL start with "KW_", so they count as keywords, not
         * literals, while BOOL_LITERAL counts as a literal.
         */
        DOUBLE_LITERAL,
        STRING_LITERAL,
        CHAR_LITERAL,
        BOOL_LITERAL,
        COLOR_LITERAL,
        DATETIME_LITERAL,
        
        // Идентификаторы
        IDENTIFIER,           // Variable, function_name
        
        // Ключевые слова (типы данных)
        KW_VOID,
        /**
         * isKeyword accepts any "KW_" constant, but isDataType names each type keyword one by one,
         * so a new type keyword added here is not a data type until it is listed there too.
         */
        KW_BOOL,
        KW_CHAR,
        KW_UCHAR,
        KW_SHORT,
        KW_USHORT,
        KW_INT,
        KW_UINT,
        KW_LONG,
        KW_ULONG,
        KW_FLOAT,
        KW_DOUBLE,
        KW_STRING,
        KW_DATETIME,
        KW_COLOR,
        
        // Ключевые слова (модификаторы)
        KW_CONST,
        /**
         * isModifier lists exactly these five constants from KW_CONST to KW_EXTERN.
         */
        KW_STATIC,
        KW_INPUT,
        KW_SINPUT,
        KW_EXTERN,
        
        // Ключевые слова (управление)
        KW_IF,
        KW_ELSE,
        KW_SWITCH,
        KW_CASE,
        KW_DEFAULT,
        KW_FOR,
        KW_WHILE,
        KW_DO,
        KW_BREAK,
        KW_CONTINUE,
        KW_RETURN,
        
        // Ключевые слова (объекты)
        KW_CLASS,
        KW_STRUCT,
        KW_ENUM,
        /**
         * isAccessModifier covers only KW_PUBLIC, KW_PRIVATE and KW_PROTECTED. KW_VIRTUAL and
         * KW_OVERRIDE are keywords, but neither that method nor isModifier accepts them.
         */
        KW_PUBLIC,
        KW_PRIVATE,
        KW_PROTECTED,
        KW_VIRTUAL,
        KW_OVERRIDE,
        
        // Ключевые слова (операторы)
        KW_NEW,
        KW_DELETE,
        KW_THIS,
        KW_OPERATOR,
        
        // Ключевые слова (шаблоны)
        KW_TEMPLATE,
        KW_TYPENAME,
        
        // Ключевые слова (константы)
        KW_NULL,
        KW_TRUE,
        KW_FALSE,
        
        // Ключевые слова (системные)
        KW_SIZEOF,
        
        // Препроцессор
        PP_PROPERTY,          // #property
        /**
         * The "PP_" prefix is all that isPreprocessor checks, so each directive here is classified
         * by its name alone.
         */
        PP_DEFINE,            // #define
        PP_UNDEF,             // #undef
        PP_INCLUDE,           // #include
        PP_IMPORT,            // #import
        PP_IFDEF,             // #ifdef
        PP_IFNDEF,            // #ifndef
        PP_ELSE,              // #else
        PP_ENDIF,             // #endif
        PP_RESOURCE,          // #resource
        
        // Операторы
        OP_PLUS,              // +
        /**
         * Every constant up to OP_POINTER starts with "OP_", so isOperator accepts all of them,
         * including OP_TERNARY_C (:) and OP_MEMBER (.). The bracket and separator constants that
         * follow have no prefix and are never operators.
         */
        OP_MINUS,             // -
        OP_MULTIPLY,          // *
        OP_DIVIDE,            // /
        OP_MODULO,            // %
        OP_INCREMENT,         // ++
        OP_DECREMENT,         // --
        OP_ASSIGN,            // =
        OP_PLUS_ASSIGN,       // +=
        OP_MINUS_ASSIGN,      // -=
        OP_MULTIPLY_ASSIGN,   // *=
        OP_DIVIDE_ASSIGN,     // /=
        OP_MODULO_ASSIGN,     // %=
        OP_AND_ASSIGN,        // &=
        OP_OR_ASSIGN,         // |=
        OP_XOR_ASSIGN,        // ^=
        OP_LSHIFT_ASSIGN,     // <<=
        OP_RSHIFT_ASSIGN,     // >>=
        OP_EQUAL,             // ==
        OP_NOT_EQUAL,         // !=
        OP_LESS,              // <
        OP_GREATER,           // >
        OP_LESS_EQUAL,        // <=
        OP_GREATER_EQUAL,     // >=
        OP_LOGICAL_AND,       // &&
        OP_LOGICAL_OR,        // ||
        OP_LOGICAL_NOT,       // !
        OP_BITWISE_AND,       // &
        OP_BITWISE_OR,        // |
        OP_BITWISE_XOR,       // ^
        OP_BITWISE_NOT,       // ~
        OP_LEFT_SHIFT,        // <<
        OP_RIGHT_SHIFT,       // >>
        OP_TERNARY_Q,         // ?
        OP_TERNARY_C,         // :
        OP_SCOPE,             // ::
        OP_MEMBER,            // .
        OP_POINTER,           // ->
        
        // Разделители
        LPAREN,               // (
        /**
         * These eight constants have no shared prefix, so only the explicit list in isDelimiter
         * recognises them.
         */
        RPAREN,               // )
        LBRACE,               // {
        RBRACE,               // }
        LBRACKET,             // [
        RBRACKET,             // ]
        SEMICOLON,            // ;
        COMMA,                // ,
        
        // Комментарии и специальные
        COMMENT_SINGLE,       // // ...
        /**
         * The comment, NEWLINE, WHITESPACE, EOF and UNKNOWN constants fall outside every category
         * check, so each is* method returns false for them.
         */
        COMMENT_MULTI_START,  // /*
        COMMENT_MULTI_END,    // */
        NEWLINE,              // \n
        WHITESPACE,           // пробелы, табы
        
        // Специальные
        EOF,                  // Конец файла
        UNKNOWN               // Неизвестный символ
    }
    
    /**
     * All fields are final and are set only in the constructor, so a token cannot change after it
     * is built.
     */
    private final TokenType type;
    private final String value;
    private final int line;
    private final int column;
    private final int position;
    
    /**
     * Создает токен.
     */
    public Token(TokenType type, String value, int line, int column, int position) {
        this.type = type;
        this.value = value;
        this.line = line;
        this.column = column;
        this.position = position;
    }
    
    /**
     * Возвращает тип токена.
     */
    public TokenType getType() {
        return type;
    }
    
    /**
     * Возвращает значение токена.
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Возвращает номер строки.
     */
    public int getLine() {
        return line;
    }
    
    /**
     * Возвращает номер колонки.
     */
    public int getColumn() {
        return column;
    }
    
    /**
     * Возвращает позицию в исходном коде.
     */
    public int getPosition() {
        return position;
    }
    
    /**
     * Проверяет, является ли токен ключевым словом.
     */
    public boolean isKeyword() {
        // Classification relies on Enum.name(), so renaming a constant changes the result. For
        // example, KW_SIZEOF is a keyword only because of its prefix.
        return type.name().startsWith("KW_");
    }
    
    /**
     * Проверяет, является ли токен оператором.
     */
    public boolean isOperator() {
        return type.name().startsWith("OP_");
    }
    
    /**
     * Проверяет, является ли токен директивой препроцессора.
     */
    public boolean isPreprocessor() {
        return type.name().startsWith("PP_");
    }
    
    /**
     * Проверяет, является ли токен литералом.
     */
    public boolean isLiteral() {
        // A suffix test is used here, unlike the prefix tests above. For example, "COLOR_LITERAL"
        // ends with "_LITERAL" and is accepted, but KW_COLOR is not.
        return type.name().endsWith("_LITERAL");
    }
    
    /**
     * Проверяет, является ли токен разделителем.
     */
    public boolean isDelimiter() {
        // Only these eight constants are accepted. OP_TERNARY_C and OP_MEMBER are punctuation too,
        // but they are still reported as operators and not as delimiters.
        return type == TokenType.LPAREN || type == TokenType.RPAREN ||
               type == TokenType.LBRACE || type == TokenType.RBRACE ||
               type == TokenType.LBRACKET || type == TokenType.RBRACKET ||
               type == TokenType.SEMICOLON || type == TokenType.COMMA;
    }
    
    /**
     * Проверяет, является ли токен типом данных.
     */
    public boolean isDataType() {
        // KW_VOID is counted as a data type along with the fourteen value types.
        return type == TokenType.KW_VOID || type == TokenType.KW_BOOL ||
               type == TokenType.KW_CHAR || type == TokenType.KW_UCHAR ||
               type == TokenType.KW_SHORT || type == TokenType.KW_USHORT ||
               type == TokenType.KW_INT || type == TokenType.KW_UINT ||
               type == TokenType.KW_LONG || type == TokenType.KW_ULONG ||
               type == TokenType.KW_FLOAT || type == TokenType.KW_DOUBLE ||
               type == TokenType.KW_STRING || type == TokenType.KW_DATETIME ||
               type == TokenType.KW_COLOR;
    }
    
    /**
     * Проверяет, является ли токен модификатором.
     */
    public boolean isModifier() {
        return type == TokenType.KW_CONST || type == TokenType.KW_STATIC ||
               type == TokenType.KW_INPUT || type == TokenType.KW_SINPUT || type == TokenType.KW_EXTERN;
    }
    
    /**
     * Проверяет, является ли токен модификатором доступа.
     */
    public boolean isAccessModifier() {
        return type == TokenType.KW_PUBLIC || type == TokenType.KW_PRIVATE ||
               type == TokenType.KW_PROTECTED;
    }
    
    @Override
    public String toString() {
        return String.format("Token[%s, '%s', line=%d, col=%d]",
                type, value, line, column);
    }
    
    /**
     * Создает токен конца файла.
     */
    public static Token createEof(int line, int column, int position) {
        // The EOF token carries an empty string rather than null, so getValue on it returns a
        // non-null string.
        return new Token(TokenType.EOF, "", line, column, position);
    }
    
    /**
     * Создает токен неизвестного символа.
     */
    public static Token createUnknown(String value, int line, int column, int position) {
        // An UNKNOWN token keeps the unmatched text, so it can be shown with its location.
        return new Token(TokenType.UNKNOWN, value, line, column, position);
    }
}
