/*
 * Turns a token list into a syntax tree by recursive descent: parse() repeatedly reads a
 * declaration (preprocessor directive, class, struct, enum, function or variable) or else a
 * statement, and collects the results in one ProgramNode. Statements descend into a ladder of
 * expression methods, from assignment down through ternary, logical, bitwise, equality,
 * comparison, shift, additive, multiplicative, unary and postfix to primary. All methods share one
 * cursor, current, which moves forward only through advance (directly or via match and consume);
 * lookaheads either peek or restore it. Syntax errors travel as the private unchecked
 * ParseException and become ParserError entries in a shared list, and parse() then skips ahead
 * with synchronize, so a caller gets a tree plus getErrors() rather than an exception. The token
 * list must end with an EOF token, since peek indexes the list directly and the loops stop on EOF.
 */
package com.zalronix.bsl.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Парсер BSL/C кода
 * Преобразует список токенов в AST (абстрактное синтаксическое дерево)
 */
public class BSLParser {
    
    /**
     * Read only by index. The last element must be the EOF token, because peek() calls
     * tokens.get(current) without a bounds check and isAtEnd() looks for EOF.
     */
    private final List<BSLToken> tokens;
    /**
     * Accumulates errors from every call on this instance; getErrors() hands out this same list,
     * not a copy.
     */
    private final List<ParserError> errors;
    /**
     * Index of the next unread token. advance() increments it but never past EOF, and
     * isTypeLookahead() puts it back after looking ahead. It is not reset between public calls, so
     * parse() after parseSingleExpression() continues where the expression ended.
     */
    private int current = 0;
    /**
     * Used only as the file name of the ProgramNode returned by parse().
     */
    private final String fileName;
    
    /**
     * Keeps the token list by reference; nothing is parsed until parse() or
     * parseSingleExpression() is called.
     */
    public BSLParser(List<BSLToken> tokens, String fileName) {
        this.tokens = tokens;
        this.errors = new ArrayList<>();
        this.fileName = fileName;
    }
    
    /**
     * Парсить единственное выражение
     * @return AST узел выражения или null при ошибке
     */
    public BSLASTNodes.ASTNode parseSingleExpression() {
        // Parses one expression from the current position and stops there: tokens after it are
        // neither consumed nor reported. A syntax error is added to the error list with its
        // position, and null is returned instead of throwing.
        try {
            return parseExpression();
        } catch (ParseException e) {
            errors.add(new ParserError(e.getMessage(), e.line, e.column));
            return null;
        }
    }
    
    /**
     * Парсить программу целиком
     * @return корневой узел Program; ошибки собираются в getErrors()
     */
    public BSLASTNodes.ProgramNode parse() {
        // Each pass either adds a node, drops a null result from a skipped directive, or records
        // an error and calls synchronize(), which consumes at least one token unless EOF is
        // reached, so an error never leaves the loop on the same token. Apart from macro bodies
        // and the cast lookahead, nothing below this loop catches ParseException, so an error deep
        // inside a function body discards that whole declaration.
        List<BSLASTNodes.ASTNode> statements = new ArrayList<>();
        
        while (!isAtEnd()) {
            try {
                BSLASTNodes.ASTNode decl = parseDeclaration();
                if (decl != null) {
                    statements.add(decl);
                }
            } catch (ParseException e) {
                errors.add(new ParserError(e.getMessage(), e.line, e.column));
                synchronize();
            }
        }
        
        return new BSLASTNodes.ProgramNode(fileName, statements);
    }
    
    // ==================== Declarations ====================
    
    private BSLASTNodes.ASTNode parseDeclaration() {
        // Директивы препроцессора
        if (check(BSLToken.TokenType.PP_PROPERTY)) {
            // Directives are checked before modifiers are read, so they are recognised only where
            // a declaration starts. The three known directives get their own nodes.
            return parsePropertyDirective();
        }
        if (check(BSLToken.TokenType.PP_INCLUDE)) {
            return parseIncludeDirective();
        }
        if (check(BSLToken.TokenType.PP_DEFINE)) {
            return parseDefineDirective();
        }
        // Any other preprocessor token is consumed, and skipToEndOfLine then drops the rest of its
        // line; the null result is skipped by parse().
        if (peek().isPreprocessor()) {
            advance(); // Пропускаем другие директивы
            skipToEndOfLine();
            return null;
        }
        
        // Модификаторы и типы
        List<String> modifiers = new ArrayList<>();
        
        // Collects leading modifier keywords (see isModifier) in source order. Only the class
        // branch and the function-or-variable branch receive the list; struct, enum and the
        // statement fallback are called without it.
        while (isModifier(peek())) {
            modifiers.add(advance().getValue());
        }
        
        // Класс
        if (check(BSLToken.TokenType.KW_CLASS)) {
            return parseClassDeclaration(modifiers);
        }
        
        // Структура
        if (check(BSLToken.TokenType.KW_STRUCT)) {
            return parseStructDeclaration();
        }
        
        // Перечисление
        if (check(BSLToken.TokenType.KW_ENUM)) {
            return parseEnumDeclaration();
        }
        
        // Объявление типа (функция или переменная)
        if (isTypeStart(peek())) {
            // isTypeStart also accepts a plain identifier, so at this level any identifier starts
            // a declaration attempt; a call such as Foo(); at file scope reaches
            // parseFunctionOrVariableDeclaration and throws Expected identifier after type.
            return parseFunctionOrVariableDeclaration(modifiers);
        }
        
        // Если не объявление, парсим как statement
        return parseStatement();
    }
    
    /**
     * Reads an optional identifier as the name, then every remaining token on the directive's line
     * as the value. Token values are joined with single spaces and trimmed, so source spacing is
     * not kept: tokens a, +, b give "a + b". If the joined text starts and ends with a double
     * quote, one quote is cut from each end; a value with no tokens becomes the empty string.
     */
    private BSLASTNodes.PropertyDirectiveNode parsePropertyDirective() {
        BSLToken start = advance(); // #Property
        int line = start.getLine();
        int column = start.getColumn();
        
        String name = "";
        if (check(BSLToken.TokenType.IDENTIFIER)) {
            name = advance().getValue();
        }
        
        // Читаем значение до конца строки
        StringBuilder value = new StringBuilder();
        while (!isAtEnd() && peek().getLine() == line) {
            value.append(advance().getValue()).append(" ");
        }
        
        String val = value.toString().trim();
        // Убираем кавычки если есть
        if (val.startsWith("\"") && val.endsWith("\"")) {
            val = val.substring(1, val.length() - 1);
        }
        
        return new BSLASTNodes.PropertyDirectiveNode(line, column, name, val);
    }
    
    /**
     * After '<', the values of all tokens up to '>' are concatenated with no separator and
     * isSystem is set; if '>' never comes, collection stops at EOF. A string literal token
     * supplies the path as its value. Any other token leaves the path empty and isSystem false,
     * and that token is left for the next pass of parse().
     */
    private BSLASTNodes.IncludeDirectiveNode parseIncludeDirective() {
        BSLToken start = advance(); // #Include
        int line = start.getLine();
        int column = start.getColumn();
        
        String path = "";
        boolean isSystem = false;
        
        // Может быть <Header> или "File.h"
        if (check(BSLToken.TokenType.OP_LESS)) {
            advance();
            isSystem = true;
            
            StringBuilder sb = new StringBuilder();
            while (!check(BSLToken.TokenType.OP_GREATER) && !isAtEnd()) {
                sb.append(advance().getValue());
            }
            match(BSLToken.TokenType.OP_GREATER);
            path = sb.toString();
        } else if (check(BSLToken.TokenType.STRING_LITERAL)) {
            path = advance().getValue();
        }
        
        return new BSLASTNodes.IncludeDirectiveNode(line, column, path, isSystem);
    }
    
    /**
     * Produces one of two node shapes. A function-like macro keeps an empty value and gets its
     * parameter names and parsed body through setMacro; an object-like define stores the rest of
     * the line as text, so #define LIMIT 10 gives name LIMIT and value "10". A missing name yields
     * the empty string and always takes the object-like path.
     */
    private BSLASTNodes.DefineDirectiveNode parseDefineDirective() {
        BSLToken start = advance(); // #Define
        int line = start.getLine();
        int column = start.getColumn();
        
        BSLToken nameToken = check(BSLToken.TokenType.IDENTIFIER) ? advance() : null;
        String name = nameToken != null ? nameToken.getValue() : "";
        
        // Проверяем на параметры — только если '(' вплотную к имени макроса (без пробела)
        // В C/C++ макросом считается только #define NAME(params)
        // #define NAME (value) — это object-like макрос со скобками в значении
        boolean isMacro = false;
        // The name ends at its column plus its length, and '(' must start exactly there on the
        // same line. With the name SQR at column 9, '(' at column 12 makes a function-like macro,
        // while '(' at column 13, after a space, leaves the parenthesis as part of an object-like
        // value.
        if (nameToken != null && check(BSLToken.TokenType.LPAREN)) {
            BSLToken paren = peek();
            // Проверяем, что скобка вплотную: paren.line == nameToken.line
            // и paren.column == nameToken.column + name.length()
            isMacro = paren.getLine() == nameToken.getLine() &&
                      paren.getColumn() == nameToken.getColumn() + name.length();
        }
        if (isMacro) {
            advance(); // consume '('
            List<String> parameters = new ArrayList<>();
            
            if (!check(BSLToken.TokenType.RPAREN)) {
                // Collects identifiers separated by commas. A token that is neither an identifier
                // nor ')' is consumed and dropped, so each pass reads at most one token before
                // looking for a comma; (a, b) yields [a, b] and () yields an empty list.
                do {
                    if (check(BSLToken.TokenType.IDENTIFIER)) {
                        parameters.add(advance().getValue());
                    } else if (!check(BSLToken.TokenType.RPAREN)) {
                        // Пропускаем неожиданные токены
                        advance();
                    }
                } while (match(BSLToken.TokenType.COMMA));
            }
            
            // The closing ')' is consumed only if present; a missing one raises no error here.
            if (check(BSLToken.TokenType.RPAREN)) {
                advance(); // consume ')'
            }
            
            // Парсим тело макроса как выражение (берём только первое выражение)
            BSLASTNodes.ASTNode body = null;
            // The body is parsed only when its first token is still on the directive's line,
            // otherwise it stays null. Only one expression is read, and the expression methods do
            // not look at line numbers, so the line limit is checked only at the body's start.
            try {
                if (!isAtEnd() && peek().getLine() == line) {
                    body = parseExpression();
                }
            } catch (ParseException e) {
                // Не критично: запоминаем ошибку с контекстом из следующих токенов
                StringBuilder ctx = new StringBuilder();
                // The error is recorded instead of thrown, so the define still yields a node. The
                // message adds the macro name, the parameter list and up to eight tokens from
                // where the cursor stopped, each as TYPE('value'), for example IDENTIFIER('x')
                // OP_PLUS('+'); reading the list directly here does not move the cursor.
                for (int ti = 0; ti < 8; ti++) {
                    int idx = current + ti;
                    if (idx >= tokens.size()) break;
                    BSLToken t = tokens.get(idx);
                    if (ti > 0) ctx.append(' ');
                    ctx.append(t.getType()).append("('").append(t.getValue()).append("')");
                }
                errors.add(new ParserError("Macro " + name + ": " + e.getMessage() + " | params=" + parameters + " | at: " + ctx, e.line, e.column));
            }
            
            // Пропускаем остаток строки (если что-то осталось)
            while (!isAtEnd() && peek().getLine() == line) {
                advance();
            }
            
            // Whatever the body parse left on the directive's line, including tokens after a
            // failure, has been dropped above, so parsing resumes on a new line. setMacro attaches
            // the parameter list, possibly empty, and the body, which is null when there was none
            // or it failed to parse.
            BSLASTNodes.DefineDirectiveNode node = new BSLASTNodes.DefineDirectiveNode(line, column, name, "");
            node.setMacro(parameters, body);
            return node;
        }
        
        // Простая замена или целое значение
        StringBuilder value = new StringBuilder();
        
        // Every token on the directive's line becomes part of the value text, including a
        // parenthesis after a space: tokens (, x, ) become "( x )".
        while (!isAtEnd() && peek().getLine() == line) {
            value.append(advance().getValue()).append(" ");
        }
        
        return new BSLASTNodes.DefineDirectiveNode(line, column, name, value.toString().trim());
    }
    
    /**
     * Shared entry for named declarations at file, class and statement level. It reads one type
     * name (see parseTypeName), a required identifier and an optional [size] suffix, then decides
     * by the next token: '(' makes a function, anything else a variable. The position is taken
     * from the first type token, so the node points at its type, not its name; the array flag and
     * size reach only the variable path.
     */
    private BSLASTNodes.ASTNode parseFunctionOrVariableDeclaration(List<String> modifiers) {
        int line = peek().getLine();
        int column = peek().getColumn();
        
        // Тип
        String type = parseTypeName();
        
        // Имя
        if (!check(BSLToken.TokenType.IDENTIFIER)) {
            throw error("Expected identifier after type");
        }
        String name = advance().getValue();
        
        // Массив
        boolean isArray = false;
        BSLASTNodes.ASTNode arraySize = null;
        
        // An empty pair [] marks an array with a null size; int a[N+1] stores the size expression
        // N+1 unevaluated.
        if (check(BSLToken.TokenType.LBRACKET)) {
            advance();
            isArray = true;
            if (!check(BSLToken.TokenType.RBRACKET)) {
                arraySize = parseExpression();
            }
            consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
        }
        
        // Функция?
        if (check(BSLToken.TokenType.LPAREN)) {
            return parseFunctionDeclaration(line, column, type, name, modifiers);
        }
        
        // Переменная
        return parseVariableDeclaration(line, column, type, name, modifiers, isArray, arraySize);
    }
    
    /**
     * Parameters are read as a comma list until ')'. A following '{' gives a full body; otherwise
     * a ';' is required and the body stays null, which is how a prototype such as int f(int a); is
     * represented.
     */
    private BSLASTNodes.FunctionDeclarationNode parseFunctionDeclaration(
            int line, int column, String returnType, String name, List<String> modifiers) {
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        List<BSLASTNodes.ParameterNode> parameters = new ArrayList<>();
        
        if (!check(BSLToken.TokenType.RPAREN)) {
            do {
                parameters.add(parseParameter());
            } while (match(BSLToken.TokenType.COMMA));
        }
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        // Тело или ; (объявление)
        BSLASTNodes.BlockNode body = null;
        
        if (check(BSLToken.TokenType.LBRACE)) {
            body = parseBlock();
        } else {
            consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        }
        
        return new BSLASTNodes.FunctionDeclarationNode(line, column, returnType, name, parameters, body, modifiers);
    }
    
    /**
     * Reads, in order, an optional const, a type, an optional '&' (the bitwise-and token doubles
     * as the reference marker), an optional name, an optional [size] suffix and an optional
     * default after '='. For const int &x = 5 this gives isConst true, type "int", isReference
     * true, name "x" and a default of 5; const is matched first, so it does not appear in the type
     * string.
     */
    private BSLASTNodes.ParameterNode parseParameter() {
        int line = peek().getLine();
        int column = peek().getColumn();
        
        boolean isConst = match(BSLToken.TokenType.KW_CONST);
        String type = parseTypeName();
        
        boolean isReference = match(BSLToken.TokenType.OP_BITWISE_AND);
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        // Массив []
        if (check(BSLToken.TokenType.LBRACKET)) {
            advance();
            if (!check(BSLToken.TokenType.RBRACKET)) {
                parseExpression(); // размер
            }
            consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
        }
        
        BSLASTNodes.ASTNode defaultValue = null;
        
        if (match(BSLToken.TokenType.OP_ASSIGN)) {
            defaultValue = parseExpression();
        }
        
        return new BSLASTNodes.ParameterNode(line, column, type, name, defaultValue, isReference, isConst);
    }
    
    /**
     * The name and array part are already read. An initializer after '=' is an array literal when
     * it starts with '{', else an expression. A comma starts a list: every further name shares the
     * type and the same modifiers list object, may have its own [size] and initializer, and keeps
     * its own position. So int a = 1, b[2], c; returns a BlockNode of three
     * VariableDeclarationNodes, with b an array of size 2, rather than a single declaration.
     */
    private BSLASTNodes.ASTNode parseVariableDeclaration(
            int line, int column, String type, String name, List<String> modifiers,
            boolean isArray, BSLASTNodes.ASTNode arraySize) {
        
        BSLASTNodes.ASTNode initializer = null;
        
        if (match(BSLToken.TokenType.OP_ASSIGN)) {
            if (check(BSLToken.TokenType.LBRACE)) {
                initializer = parseArrayInitializer();
            } else {
                initializer = parseExpression();
            }
        }
        
        // Может быть несколько переменных через запятую
        if (check(BSLToken.TokenType.COMMA)) {
            List<BSLASTNodes.ASTNode> variables = new ArrayList<>();
            variables.add(new BSLASTNodes.VariableDeclarationNode(
                line, column, type, name, initializer, modifiers, isArray, arraySize));
            
            while (match(BSLToken.TokenType.COMMA)) {
                int varLine = peek().getLine();
                int varCol = peek().getColumn();
                
                // After a comma only a bare name is accepted; a repeated type, as in int a, int b,
                // fails here.
                if (!check(BSLToken.TokenType.IDENTIFIER)) {
                    throw error("Expected variable name after ','");
                }
                
                String varName = advance().getValue();
                boolean varIsArray = false;
                BSLASTNodes.ASTNode varArraySize = null;
                
                // Поддержка массивов
                if (check(BSLToken.TokenType.LBRACKET)) {
                    advance();
                    varIsArray = true;
                    if (!check(BSLToken.TokenType.RBRACKET)) {
                        varArraySize = parseExpression();
                    }
                    consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
                }
                
                BSLASTNodes.ASTNode varInit = null;
                
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    if (check(BSLToken.TokenType.LBRACE)) {
                        varInit = parseArrayInitializer();
                    } else {
                        varInit = parseExpression();
                    }
                }
                
                variables.add(new BSLASTNodes.VariableDeclarationNode(
                    varLine, varCol, type, varName, varInit, modifiers, varIsArray, varArraySize));
            }
            
            consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
            
            return new BSLASTNodes.BlockNode(line, column, variables);
        }
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.VariableDeclarationNode(
            line, column, type, name, initializer, modifiers, isArray, arraySize);
    }
    
    /**
     * Парсинг векторного / массивного инициализатора: {1, 2, 3} или {{1,2}, {3,4}}
     */
    private BSLASTNodes.ArrayLiteralNode parseArrayInitializer() {
        // Parses a brace list recursively: an element starting with '{' becomes a nested
        // ArrayLiteralNode, anything else an expression. {{1,2},{3,4}} gives an outer node with
        // two inner nodes of two literals each, and {} gives an empty element list. A comma
        // directly before '}' is not accepted, because after it parseExpression meets '}' and
        // throws Expected expression.
        BSLToken start = consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        int line = start.getLine();
        int column = start.getColumn();
        
        List<BSLASTNodes.ASTNode> elements = new ArrayList<>();
        if (!check(BSLToken.TokenType.RBRACE)) {
            do {
                if (check(BSLToken.TokenType.LBRACE)) {
                    // Многомерный инициализатор: {{1,2},{3,4}}
                    elements.add(parseArrayInitializer());
                } else {
                    elements.add(parseExpression());
                }
            } while (match(BSLToken.TokenType.COMMA));
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        return new BSLASTNodes.ArrayLiteralNode(line, column, elements);
    }
    
    /**
     * Reads class Name, then after ':' at most one access keyword and one identifier as the base,
     * then members until '}'. For class D : public B { ... } the base class is "B"; a missing name
     * gives the empty string and a missing base gives null.
     */
    private BSLASTNodes.ClassDeclarationNode parseClassDeclaration(List<String> modifiers) {
        BSLToken start = advance(); // class
        int line = start.getLine();
        int column = start.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        // Наследование: class Derived : public Base
        String baseClass = null;
        
        if (check(BSLToken.TokenType.OP_TERNARY_C)) { // ':'
            advance();
            
            // Пропускаем модификатор доступа (public, private, protected)
            if (check(BSLToken.TokenType.KW_PUBLIC) || 
                check(BSLToken.TokenType.KW_PRIVATE) || 
                check(BSLToken.TokenType.KW_PROTECTED)) {
                advance(); // consume access modifier
            }
            
            if (check(BSLToken.TokenType.IDENTIFIER)) {
                baseClass = advance().getValue();
            }
        }
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.ASTNode> members = new ArrayList<>();
        
        // Each pass starts a fresh modifier list, so an access label such as public: is added only
        // to the member directly after it, not to later ones, and the label's ':' is optional. A
        // token that cannot start a type, such as a stray ';', is consumed alone and skipped,
        // which keeps the loop moving toward '}'.
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            List<String> memberModifiers = new ArrayList<>();
            
            // public:, private:, protected:
            if (check(BSLToken.TokenType.KW_PUBLIC) || check(BSLToken.TokenType.KW_PRIVATE) || check(BSLToken.TokenType.KW_PROTECTED)) {
                memberModifiers.add(advance().getValue());
                match(BSLToken.TokenType.OP_TERNARY_C);
            }
            
            while (isModifier(peek())) {
                memberModifiers.add(advance().getValue());
            }
            
            if (isTypeStart(peek())) {
                members.add(parseFunctionOrVariableDeclaration(memberModifiers));
            } else {
                advance();
            }
        }
        
        // The ';' after the closing brace is optional.
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        match(BSLToken.TokenType.SEMICOLON); // опциональная ;
        
        return new BSLASTNodes.ClassDeclarationNode(line, column, name, baseClass, members);
    }
    
    /**
     * Fields are read directly rather than through parseFunctionOrVariableDeclaration: type,
     * optional name, optional [size], optional '=' expression and a required ';'. Each field node
     * carries the struct keyword's line and column and an empty modifiers list, so all field
     * positions point at 'struct'. Tokens that cannot start a type are skipped one at a time, and
     * the ';' after '}' is optional.
     */
    private BSLASTNodes.StructDeclarationNode parseStructDeclaration() {
        BSLToken start = advance(); // struct
        int line = start.getLine();
        int column = start.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.ASTNode> fields = new ArrayList<>();
        
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            if (isTypeStart(peek())) {
                // Парсим поля структуры как объявления переменных
                String fieldType = parseTypeName();
                String fieldName = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                
                boolean isArray = false;
                BSLASTNodes.ASTNode arraySize = null;
                if (check(BSLToken.TokenType.LBRACKET)) {
                    advance();
                    isArray = true;
                    if (!check(BSLToken.TokenType.RBRACKET)) {
                        arraySize = parseExpression();
                    }
                    consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
                }
                
                BSLASTNodes.ASTNode initializer = null;
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    initializer = parseExpression();
                }
                
                consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
                
                fields.add(new BSLASTNodes.VariableDeclarationNode(
                    line, column, fieldType, fieldName, initializer, new ArrayList<>(), isArray, arraySize));
            } else {
                advance();
            }
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        match(BSLToken.TokenType.SEMICOLON);
        
        return new BSLASTNodes.StructDeclarationNode(line, column, name, fields);
    }
    
    /**
     * Reads comma-separated enumerators, each a name with an optional '=' expression, into
     * EnumValueNodes holding their own positions. The loop condition stops on a comma directly
     * before '}', so enum E { A, B, } is accepted. A value such as A = 1 << 2 keeps its expression
     * tree; no numbering of values happens here.
     */
    private BSLASTNodes.EnumDeclarationNode parseEnumDeclaration() {
        BSLToken start = advance(); // enum
        int line = start.getLine();
        int column = start.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.ASTNode> values = new ArrayList<>();
        
        if (!check(BSLToken.TokenType.RBRACE)) {
            do {
                int valLine = peek().getLine();
                int valCol = peek().getColumn();
                
                // A missing name leaves an empty string instead of throwing; if the next token is
                // then neither '=' nor ',', the list ends and the consume of '}' below reports the
                // error.
                String valName = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                BSLASTNodes.ASTNode valValue = null;
                
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    valValue = parseExpression();
                }
                
                values.add(new BSLASTNodes.EnumValueNode(valLine, valCol, valName, valValue));
            } while (match(BSLToken.TokenType.COMMA) && !check(BSLToken.TokenType.RBRACE));
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        match(BSLToken.TokenType.SEMICOLON);
        
        return new BSLASTNodes.EnumDeclarationNode(line, column, name, values);
    }
    
    // ==================== Statements ====================
    
    private BSLASTNodes.ASTNode parseStatement() {
        // Dispatches on the first token: '{' goes to parseBlock and statement keywords to their
        // own parsers. Only when none matches does it choose between a declaration and an
        // expression statement. There is no recovery here; any ParseException rises to parse().
        if (check(BSLToken.TokenType.LBRACE)) {
            return parseBlock();
        }
        
        if (check(BSLToken.TokenType.KW_IF)) {
            return parseIfStatement();
        }
        
        if (check(BSLToken.TokenType.KW_FOR)) {
            return parseForStatement();
        }
        
        if (check(BSLToken.TokenType.KW_WHILE)) {
            return parseWhileStatement();
        }
        
        if (check(BSLToken.TokenType.KW_DO)) {
            return parseDoWhileStatement();
        }
        
        if (check(BSLToken.TokenType.KW_SWITCH)) {
            return parseSwitchStatement();
        }
        
        if (check(BSLToken.TokenType.KW_RETURN)) {
            return parseReturnStatement();
        }
        
        if (check(BSLToken.TokenType.KW_BREAK)) {
            return parseBreakStatement();
        }
        
        if (check(BSLToken.TokenType.KW_CONTINUE)) {
            return parseContinueStatement();
        }
        
        // Локальное объявление переменной
        if (isModifier(peek())) {
            // Modifiers such as static may begin a local declaration. If no type follows them,
            // they are still consumed and the checks below continue with the next token.
            List<String> modifiers = new ArrayList<>();
            while (isModifier(peek())) {
                modifiers.add(advance().getValue());
            }
            if (isTypeStart(peek())) {
                return parseFunctionOrVariableDeclaration(modifiers);
            }
        }
        
        // Проверяем начало типа
        if (isTypeStart(peek())) {
            // Для примитивных типов (int, double и т.д.) - всегда объявление
            // Для поддержки value types (Branch b, MqlTradeRequest trade) - 2 идентификатора подряд
            // Для pointer (Branch * ptrGlobal) - паттерн: Identifier * Identifier ...
            if (peek().isDataType()) {
                return parseFunctionOrVariableDeclaration(new java.util.ArrayList<>());
            }
            // Если текущий токен IDENTIFIER — это может быть либо объявление, либо выражение
            if (peek().getType() == BSLToken.TokenType.IDENTIFIER) {
                // An identifier alone is ambiguous: x = 1; is an expression while Branch b; is a
                // declaration. Anything other than the two-identifier and pointer patterns, such
                // as x followed by '=', '(' or '.', falls through to an expression statement.
                // peekNext and peekAt give null past the list end, which the null checks cover.
                BSLToken next = peekNext();
                if (next != null) {
                    BSLToken.TokenType nextType = next.getType();
                    // Идентификатор за идентификатором = value type объявление
                    if (nextType == BSLToken.TokenType.IDENTIFIER) {
                        return parseFunctionOrVariableDeclaration(new java.util.ArrayList<>());
                    }
                    // Pointer паттерн: ID * ID (например Branch * p = ...)
                    if (nextType == BSLToken.TokenType.OP_MULTIPLY) {
                        BSLToken afterMul = peekAt(2);
                        if (afterMul != null && afterMul.getType() == BSLToken.TokenType.IDENTIFIER) {
                            return parseFunctionOrVariableDeclaration(new java.util.ArrayList<>());
                        }
                    }
                }
            }
        }
        
        // Every remaining statement must be an expression followed by ';'. A lone ';' reaches
        // parsePrimary and fails with Expected expression.
        return parseExpressionStatement();
    }
    
    /**
     * Reads statements until '}' or EOF, each through parseStatement, so declarations inside a
     * block go through its declaration checks. At EOF the loop stops and the final consume reports
     * Expected '}' at the EOF position.
     */
    private BSLASTNodes.BlockNode parseBlock() {
        BSLToken start = consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        int line = start.getLine();
        int column = start.getColumn();
        
        List<BSLASTNodes.ASTNode> statements = new ArrayList<>();
        
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            BSLASTNodes.ASTNode stmt = parseStatement();
            if (stmt != null) {
                statements.add(stmt);
            }
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        
        return new BSLASTNodes.BlockNode(line, column, statements);
    }
    
    /**
     * else is matched right after the then-branch, so in nested ifs without braces it binds to the
     * nearest if: if (a) if (b) x(); else y(); attaches the else to the inner if. The condition is
     * a full expression, so if (x = f()) is accepted.
     */
    private BSLASTNodes.IfStatementNode parseIfStatement() {
        BSLToken start = advance(); // if
        int line = start.getLine();
        int column = start.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '(' after 'if'");
        
        BSLASTNodes.ASTNode condition = parseExpression();
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')' after condition");
        
        BSLASTNodes.ASTNode thenBranch = parseStatement();
        
        BSLASTNodes.ASTNode elseBranch = null;
        
        if (match(BSLToken.TokenType.KW_ELSE)) {
            elseBranch = parseStatement();
        }
        
        return new BSLASTNodes.IfStatementNode(line, column, condition, thenBranch, elseBranch);
    }
    
    /**
     * Each clause is optional: for(;;) yields a null initializer, condition and increment. The
     * initializer is a declaration only when its first token is a built-in type; anything else is
     * parsed as an expression.
     */
    private BSLASTNodes.ForStatementNode parseForStatement() {
        BSLToken start = advance(); // for
        int line = start.getLine();
        int column = start.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        BSLASTNodes.ASTNode initializer = null;
        
        if (!check(BSLToken.TokenType.SEMICOLON)) {
            // Проверяем declaration vs expression
            if (peek().isDataType()) {
                // The loop variable is read here rather than through
                // parseFunctionOrVariableDeclaration, so it has no array part, and every variable
                // carries the 'for' keyword's position. for (int i = 0, j = n; ...) gives a
                // BlockNode of two declarations, both typed int.
                String varType = parseTypeName();
                String varName = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                BSLASTNodes.ASTNode initVal = null;
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    initVal = parseExpression();
                }
                // Проверяем, есть ли ещё переменные через запятую
                BSLASTNodes.VariableDeclarationNode firstVar = new BSLASTNodes.VariableDeclarationNode(
                    line, column, varType, varName, initVal, new ArrayList<>(), false, null);
                if (check(BSLToken.TokenType.COMMA)) {
                    // Несколько переменных в for
                    List<BSLASTNodes.ASTNode> vars = new ArrayList<>();
                    vars.add(firstVar);
                    while (match(BSLToken.TokenType.COMMA)) {
                        String nextName = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                        BSLASTNodes.ASTNode nextInit = null;
                        if (match(BSLToken.TokenType.OP_ASSIGN)) {
                            nextInit = parseExpression();
                        }
                        vars.add(new BSLASTNodes.VariableDeclarationNode(
                            line, column, varType, nextName, nextInit, new ArrayList<>(), false, null));
                    }
                    initializer = new BSLASTNodes.BlockNode(line, column, vars);
                } else {
                    initializer = firstVar;
                }
            } else {
                initializer = parseExpression();
            }
        }
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';' after for initializer");
        
        BSLASTNodes.ASTNode condition = null;
        if (!check(BSLToken.TokenType.SEMICOLON)) {
            condition = parseExpression();
        }
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';' after for condition");
        
        BSLASTNodes.ASTNode increment = null;
        if (!check(BSLToken.TokenType.RPAREN)) {
            increment = parseExpression();
            // Поддержка comma-separated выражений в increment: i++, j--
            if (check(BSLToken.TokenType.COMMA)) {
                List<BSLASTNodes.ASTNode> increments = new ArrayList<>();
                increments.add(increment);
                while (match(BSLToken.TokenType.COMMA)) {
                    increments.add(parseExpression());
                }
                // Several increments are wrapped in a BlockNode at the 'for' position, so i++, j--
                // is stored as a block of two expressions, while a single increment stays a plain
                // expression.
                increment = new BSLASTNodes.BlockNode(line, column, increments);
            }
        }
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        BSLASTNodes.ASTNode body = parseStatement();
        
        return new BSLASTNodes.ForStatementNode(line, column, initializer, condition, increment, body);
    }
    
    /**
     * The condition is required: empty parentheses reach parsePrimary and throw. The body is a
     * single statement.
     */
    private BSLASTNodes.WhileStatementNode parseWhileStatement() {
        BSLToken start = advance(); // while
        int line = start.getLine();
        int column = start.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        BSLASTNodes.ASTNode condition = parseExpression();
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        BSLASTNodes.ASTNode body = parseStatement();
        
        return new BSLASTNodes.WhileStatementNode(line, column, condition, body);
    }
    
    /**
     * The body comes first and may be any statement; after it, while, the parenthesised condition
     * and a closing ';' are all required, and each missing piece throws with its own message.
     */
    private BSLASTNodes.DoWhileStatementNode parseDoWhileStatement() {
        BSLToken start = advance(); // do
        int line = start.getLine();
        int column = start.getColumn();
        
        BSLASTNodes.ASTNode body = parseStatement();
        
        consume(BSLToken.TokenType.KW_WHILE, "Expected 'while' after 'do' body");
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        BSLASTNodes.ASTNode condition = parseExpression();
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.DoWhileStatementNode(line, column, body, condition);
    }
    
    /**
     * After the parenthesised subject and '{', labels are read until '}'. case takes an expression
     * and then ':' (token type OP_TERNARY_C, shared with the ternary operator); default yields a
     * CaseNode with a null value. Statements up to the next label or '}' form that label's body,
     * so fall-through stays implicit: case 1: case 2: x(); gives an empty first body. Tokens
     * before the first label are consumed and skipped.
     */
    private BSLASTNodes.SwitchStatementNode parseSwitchStatement() {
        BSLToken start = advance(); // switch
        int line = start.getLine();
        int column = start.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        BSLASTNodes.ASTNode expression = parseExpression();
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.CaseNode> cases = new ArrayList<>();
        
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            if (check(BSLToken.TokenType.KW_CASE)) {
                advance();
                int caseLine = previous().getLine();
                int caseCol = previous().getColumn();
                
                BSLASTNodes.ASTNode value = parseExpression();
                consume(BSLToken.TokenType.OP_TERNARY_C, "Expected ':'");
                
                List<BSLASTNodes.ASTNode> body = new ArrayList<>();
                
                while (!check(BSLToken.TokenType.KW_CASE) && !check(BSLToken.TokenType.KW_DEFAULT) && !check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
                    body.add(parseStatement());
                }
                
                cases.add(new BSLASTNodes.CaseNode(caseLine, caseCol, value, body));
            } else if (check(BSLToken.TokenType.KW_DEFAULT)) {
                advance();
                int defLine = previous().getLine();
                int defCol = previous().getColumn();
                
                consume(BSLToken.TokenType.OP_TERNARY_C, "Expected ':'");
                
                List<BSLASTNodes.ASTNode> body = new ArrayList<>();
                
                while (!check(BSLToken.TokenType.KW_CASE) && !check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
                    body.add(parseStatement());
                }
                
                cases.add(new BSLASTNodes.CaseNode(defLine, defCol, null, body));
            } else {
                advance();
            }
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        
        return new BSLASTNodes.SwitchStatementNode(line, column, expression, cases);
    }
    
    /**
     * The value is optional: return; gives a null value, return a + b; stores the expression. The
     * ';' is required in both forms.
     */
    private BSLASTNodes.ReturnStatementNode parseReturnStatement() {
        BSLToken start = advance(); // return
        int line = start.getLine();
        int column = start.getColumn();
        
        BSLASTNodes.ASTNode value = null;
        
        if (!check(BSLToken.TokenType.SEMICOLON)) {
            value = parseExpression();
        }
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.ReturnStatementNode(line, column, value);
    }
    
    /**
     * Only the keyword's position is kept; the ';' is required. continue below has the same shape.
     */
    private BSLASTNodes.BreakStatementNode parseBreakStatement() {
        BSLToken start = advance(); // break
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        return new BSLASTNodes.BreakStatementNode(start.getLine(), start.getColumn());
    }
    
    private BSLASTNodes.ContinueStatementNode parseContinueStatement() {
        BSLToken start = advance(); // continue
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        return new BSLASTNodes.ContinueStatementNode(start.getLine(), start.getColumn());
    }
    
    /**
     * The position is taken from the expression's first token before parsing, so for x = 1; the
     * node points at x rather than at '='.
     */
    private BSLASTNodes.ExpressionStatementNode parseExpressionStatement() {
        int line = peek().getLine();
        int column = peek().getColumn();
        
        BSLASTNodes.ASTNode expression = parseExpression();
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.ExpressionStatementNode(line, column, expression);
    }
    
    // ==================== Expressions ====================
    
    private BSLASTNodes.ASTNode parseExpression() {
        // Entry to the precedence ladder. Each level calls the next tighter one for its operands,
        // so binding grows from assignment, the loosest, down to primary; a + b * c parses as a +
        // (b * c).
        return parseAssignment();
    }
    
    /**
     * Right-associative through recursion: a = b = c becomes a = (b = c). The left side is
     * whatever parseTernary returned, with no check that it can be assigned to, so 1 = x also
     * yields an AssignmentExpressionNode. The operator text, such as "+=", is stored as given.
     */
    private BSLASTNodes.ASTNode parseAssignment() {
        BSLASTNodes.ASTNode left = parseTernary();
        
        // Проверяем все операторы присваивания
        if (isAssignmentOperator(peek())) {
            BSLToken op = advance();
            BSLASTNodes.ASTNode right = parseAssignment();
            return new BSLASTNodes.AssignmentExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * The then-branch is a full expression and may contain an assignment, while the else-branch
     * recurses into parseTernary, so chains nest to the right: a ? b : c ? d : e is a ? b : (c ? d
     * : e). The node's position is the '?' token.
     */
    private BSLASTNodes.ASTNode parseTernary() {
        BSLASTNodes.ASTNode condition = parseLogicalOr();
        
        if (match(BSLToken.TokenType.OP_TERNARY_Q)) {
            int line = previous().getLine();
            int column = previous().getColumn();
            
            BSLASTNodes.ASTNode thenBranch = parseExpression();
            consume(BSLToken.TokenType.OP_TERNARY_C, "Expected ':'");
            BSLASTNodes.ASTNode elseBranch = parseTernary();
            
            return new BSLASTNodes.TernaryExpressionNode(line, column, condition, thenBranch, elseBranch);
        }
        
        return condition;
    }
    
    /**
     * This and the following binary levels share one pattern: parse the tighter level, then fold
     * each further operator into a left-leaning BinaryExpressionNode located at the operator, so a
     * || b || c becomes (a || b) || c.
     */
    private BSLASTNodes.ASTNode parseLogicalOr() {
        BSLASTNodes.ASTNode left = parseLogicalAnd();
        
        while (match(BSLToken.TokenType.OP_LOGICAL_OR)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseLogicalAnd();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    private BSLASTNodes.ASTNode parseLogicalAnd() {
        BSLASTNodes.ASTNode left = parseBitwiseOr();
        
        while (match(BSLToken.TokenType.OP_LOGICAL_AND)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseBitwiseOr();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * The three bitwise levels nest as in C: a | b ^ c & d groups as a | (b ^ (c & d)).
     */
    private BSLASTNodes.ASTNode parseBitwiseOr() {
        BSLASTNodes.ASTNode left = parseBitwiseXor();
        
        while (match(BSLToken.TokenType.OP_BITWISE_OR)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseBitwiseXor();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    private BSLASTNodes.ASTNode parseBitwiseXor() {
        BSLASTNodes.ASTNode left = parseBitwiseAnd();
        
        while (match(BSLToken.TokenType.OP_BITWISE_XOR)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseBitwiseAnd();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Inside expressions the OP_BITWISE_AND token means bitwise and; only parseParameter reads it
     * as a reference marker.
     */
    private BSLASTNodes.ASTNode parseBitwiseAnd() {
        BSLASTNodes.ASTNode left = parseEquality();
        
        while (match(BSLToken.TokenType.OP_BITWISE_AND)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseEquality();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Equality binds looser than comparison: a < b == c < d is (a < b) == (c < d).
     */
    private BSLASTNodes.ASTNode parseEquality() {
        BSLASTNodes.ASTNode left = parseComparison();
        
        while (match(BSLToken.TokenType.OP_EQUAL, BSLToken.TokenType.OP_NOT_EQUAL)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseComparison();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Comparisons are left-associative like the other levels, so a < b < c is (a < b) < c.
     */
    private BSLASTNodes.ASTNode parseComparison() {
        BSLASTNodes.ASTNode left = parseShift();
        
        while (match(BSLToken.TokenType.OP_LESS, BSLToken.TokenType.OP_GREATER, BSLToken.TokenType.OP_LESS_EQUAL, BSLToken.TokenType.OP_GREATER_EQUAL)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseShift();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Shifts bind tighter than comparisons and looser than additive operators: 1 << n + 1 is 1 <<
     * (n + 1).
     */
    private BSLASTNodes.ASTNode parseShift() {
        BSLASTNodes.ASTNode left = parseAdditive();
        
        while (match(BSLToken.TokenType.OP_LEFT_SHIFT, BSLToken.TokenType.OP_RIGHT_SHIFT)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseAdditive();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * a - b - c folds to (a - b) - c because each new operator takes the tree built so far as its
     * left operand.
     */
    private BSLASTNodes.ASTNode parseAdditive() {
        BSLASTNodes.ASTNode left = parseMultiplicative();
        
        while (match(BSLToken.TokenType.OP_PLUS, BSLToken.TokenType.OP_MINUS)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseMultiplicative();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Operands come from parseUnary, so -a * b is (-a) * b and a cast such as (double)a / b
     * applies to a alone.
     */
    private BSLASTNodes.ASTNode parseMultiplicative() {
        BSLASTNodes.ASTNode left = parseUnary();
        
        while (match(BSLToken.TokenType.OP_MULTIPLY, BSLToken.TokenType.OP_DIVIDE, BSLToken.TokenType.OP_MODULO)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseUnary();
            left = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Prefix operators recurse, so - -x and !~x nest, each node marked prefix with true. Only
     * these five are prefix operators; a leading '+' falls through to parsePrimary and fails
     * there. Because prefix operators are tried before parsePostfix, ++a[i] applies ++ to the
     * whole a[i].
     */
    private BSLASTNodes.ASTNode parseUnary() {
        if (match(BSLToken.TokenType.OP_LOGICAL_NOT, BSLToken.TokenType.OP_MINUS, BSLToken.TokenType.OP_BITWISE_NOT, BSLToken.TokenType.OP_INCREMENT, BSLToken.TokenType.OP_DECREMENT)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode operand = parseUnary();
            return new BSLASTNodes.UnaryExpressionNode(op.getLine(), op.getColumn(), op.getValue(), operand, true);
        }
        
        // sizeof(expr) или sizeof(type)
        if (match(BSLToken.TokenType.KW_SIZEOF)) {
            // A type name is tried first: since isTypeStart accepts any identifier, sizeof(x) is
            // recorded as type name "x" with a null operand. Only contents starting otherwise,
            // such as a literal or '(', are parsed as an expression operand.
            BSLToken op = previous();
            consume(BSLToken.TokenType.LPAREN, "Expected '('");
            
            // Проверка: sizeof(тип) или sizeof(выражение)
            if (isTypeStart(peek())) {
                String typeName = parseTypeName();
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
                return new BSLASTNodes.SizeofExpressionNode(op.getLine(), op.getColumn(), typeName, null);
            } else {
                BSLASTNodes.ASTNode operand = parseExpression();
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
                return new BSLASTNodes.SizeofExpressionNode(op.getLine(), op.getColumn(), null, operand);
            }
        }
        
        // C++ new: new ClassName(args...)
        if (match(BSLToken.TokenType.KW_NEW)) {
            // Reads an optional class name and an optional argument list: new Foo(1, x) gives
            // className "Foo" and two arguments, new Foo alone an empty list. The node is returned
            // directly, without passing through parsePostfix.
            BSLToken op = previous();
            
            // Имя класса
            String className = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
            
            // Аргументы конструктора
            List<BSLASTNodes.ASTNode> args = new ArrayList<>();
            
            if (match(BSLToken.TokenType.LPAREN)) {
                if (!check(BSLToken.TokenType.RPAREN)) {
                    do {
                        args.add(parseExpression());
                    } while (match(BSLToken.TokenType.COMMA));
                }
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
            }
            
            return new BSLASTNodes.NewExpressionNode(op.getLine(), op.getColumn(), className, args);
        }
        
        // Попытка cast: (тип)выражение
        // Проверяем паттерн с lookahead для disambiguation между cast и paren expr
        if (check(BSLToken.TokenType.LPAREN) && isTypeLookahead()) {
            // Taken only when isTypeLookahead accepts the '(' type ')' pattern. The operand comes
            // from parseUnary, so a cast binds tighter than binary operators: (int)a + b is
            // ((int)a) + b, and (int)-x nests the negation inside the cast.
            BSLToken lparen = advance(); // (
            String typeName = parseTypeName();
            consume(BSLToken.TokenType.RPAREN, "Expected ')'");
            BSLASTNodes.ASTNode expr = parseUnary();
            return new BSLASTNodes.CastExpressionNode(lparen.getLine(), lparen.getColumn(), typeName, expr);
        }
        
        return parsePostfix();
    }
    
    private BSLASTNodes.ASTNode parsePostfix() {
        // Applies suffixes left to right to the primary: calls, indexing, '.' and '->' member
        // access, and postfix ++/--. a.b[0](x) builds Call(Index(Member(a, b), 0), [x]). Call and
        // index nodes take the position of their closing ')' or ']'; member nodes take that of the
        // property name, or of the '.' or '->' when the name is missing and stored as empty.
        BSLASTNodes.ASTNode expr = parsePrimary();
        
        while (true) {
            if (match(BSLToken.TokenType.LPAREN)) {
                List<BSLASTNodes.ASTNode> arguments = new ArrayList<>();
                
                if (!check(BSLToken.TokenType.RPAREN)) {
                    do {
                        arguments.add(parseExpression());
                    } while (match(BSLToken.TokenType.COMMA));
                }
                
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
                expr = new BSLASTNodes.CallExpressionNode(previous().getLine(), previous().getColumn(), expr, arguments);
            } else if (match(BSLToken.TokenType.LBRACKET)) {
                BSLASTNodes.ASTNode index = parseExpression();
                consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
                expr = new BSLASTNodes.IndexExpressionNode(previous().getLine(), previous().getColumn(), expr, index);
            } else if (match(BSLToken.TokenType.OP_MEMBER)) {
                String property = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                expr = new BSLASTNodes.MemberExpressionNode(previous().getLine(), previous().getColumn(), expr, property, false);
            } else if (match(BSLToken.TokenType.OP_POINTER)) {
                String property = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                expr = new BSLASTNodes.MemberExpressionNode(previous().getLine(), previous().getColumn(), expr, property, true);
            } else if (match(BSLToken.TokenType.OP_INCREMENT, BSLToken.TokenType.OP_DECREMENT)) {
                BSLToken op = previous();
                // Postfix ++/-- are stored with the prefix flag false and may still be followed by
                // further suffixes in this loop.
                expr = new BSLASTNodes.UnaryExpressionNode(op.getLine(), op.getColumn(), op.getValue(), expr, false);
            } else {
                break;
            }
        }
        
        return expr;
    }
    
    private BSLASTNodes.ASTNode parsePrimary() {
        // The position is captured before matching, so each literal node points at its own token.
        // true, false and null become literals holding the Java values true, false and null.
        int line = peek().getLine();
        int column = peek().getColumn();
        
        // Boolean
        if (match(BSLToken.TokenType.KW_TRUE)) {
            return new BSLASTNodes.LiteralNode(line, column, true, BSLASTNodes.LiteralNode.LiteralType.BOOLEAN);
        }
        
        if (match(BSLToken.TokenType.KW_FALSE)) {
            return new BSLASTNodes.LiteralNode(line, column, false, BSLASTNodes.LiteralNode.LiteralType.BOOLEAN);
        }
        
        if (match(BSLToken.TokenType.KW_NULL)) {
            return new BSLASTNodes.LiteralNode(line, column, null, BSLASTNodes.LiteralNode.LiteralType.NULL);
        }
        
        // this pointer — рассматриваем как идентификатор для MemberExpression
        if (match(BSLToken.TokenType.KW_THIS)) {
            return new BSLASTNodes.IdentifierNode(line, column, "this");
        }
        
        // Числа
        if (match(BSLToken.TokenType.INTEGER_LITERAL)) {
            String val = previous().getValue();
            long intVal;
            // Hex and binary prefixes are removed before Long.parseLong, so 0x1F becomes 31 and
            // 0b101 becomes 5. A value outside the signed 64-bit range, or any suffix character,
            // makes parseLong throw NumberFormatException, which is reported as a ParseException.
            try {
                if (val.startsWith("0x") || val.startsWith("0X")) {
                    intVal = Long.parseLong(val.substring(2), 16);
                } else if (val.startsWith("0b") || val.startsWith("0B")) {
                    intVal = Long.parseLong(val.substring(2), 2);
                } else {
                    intVal = Long.parseLong(val);
                }
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid integer literal: " + val, line, column);
            }
            return new BSLASTNodes.LiteralNode(line, column, intVal, BSLASTNodes.LiteralNode.LiteralType.INTEGER);
        }
        
        if (match(BSLToken.TokenType.DOUBLE_LITERAL)) {
            // The token text goes to Double.parseDouble unchanged, so text 1.5e3 becomes 1500.0.
            double doubleVal = Double.parseDouble(previous().getValue());
            return new BSLASTNodes.LiteralNode(line, column, doubleVal, BSLASTNodes.LiteralNode.LiteralType.DOUBLE);
        }
        
        // Строки и символы
        if (match(BSLToken.TokenType.STRING_LITERAL)) {
            // The string value is stored exactly as the token provides it; no escape processing
            // happens here.
            String strVal = previous().getValue();
            return new BSLASTNodes.LiteralNode(line, column, strVal, BSLASTNodes.LiteralNode.LiteralType.STRING);
        }
        
        if (match(BSLToken.TokenType.CHAR_LITERAL)) {
            String charVal = previous().getValue();
            // Only the first character of the token value is kept; an empty value becomes '\0'.
            char ch = charVal.isEmpty() ? '\0' : charVal.charAt(0);
            return new BSLASTNodes.LiteralNode(line, column, ch, BSLASTNodes.LiteralNode.LiteralType.CHAR);
        }
        
        // Color and datetime literals keep their token text as a string; no conversion to a number
        // or date happens here.
        if (match(BSLToken.TokenType.COLOR_LITERAL)) {
            return new BSLASTNodes.LiteralNode(line, column, previous().getValue(), BSLASTNodes.LiteralNode.LiteralType.COLOR);
        }
        
        if (match(BSLToken.TokenType.DATETIME_LITERAL)) {
            return new BSLASTNodes.LiteralNode(line, column, previous().getValue(), BSLASTNodes.LiteralNode.LiteralType.DATETIME);
        }
        
        // Идентификатор
        if (match(BSLToken.TokenType.IDENTIFIER)) {
            return new BSLASTNodes.IdentifierNode(line, column, previous().getValue());
        }
        
        // Скобки — группировка
        if (match(BSLToken.TokenType.LPAREN)) {
            // Grouping returns the inner node itself, so (a + b) leaves no trace of the
            // parentheses in the tree. A '(' reaches here only after the cast lookahead in
            // parseUnary rejected it.
            BSLASTNodes.ASTNode expr = parseExpression();
            consume(BSLToken.TokenType.RPAREN, "Expected ')'");
            return expr;
        }
        
        // Any other token, including ';', ')' and EOF, ends here with Expected expression at that
        // token's position.
        throw error("Expected expression");
    }
    
    // ==================== Utility ====================
    
    private String parseTypeName() {
        // Reads at most an optional const and one type token, either a built-in type or an
        // identifier: const int gives "const int", MyType gives "MyType". '*', '&' and a second
        // word are not consumed and are left to the caller. If no type or identifier follows, the
        // result is "" or "const" without an error, so callers can receive an empty type.
        StringBuilder type = new StringBuilder();
        
        if (check(BSLToken.TokenType.KW_CONST)) {
            type.append(advance().getValue()).append(" ");
        }
        
        // Тип данных
        if (peek().isDataType()) {
            type.append(advance().getValue());
        } else if (check(BSLToken.TokenType.IDENTIFIER)) {
            type.append(advance().getValue());
        }
        
        return type.toString().trim();
    }
    
    /**
     * True for built-in types, identifiers and const. Since any identifier qualifies, callers that
     * must tell a declaration from an expression, such as parseStatement, look at further tokens.
     */
    private boolean isTypeStart(BSLToken token) {
        return token.isDataType() || 
               token.getType() == BSLToken.TokenType.IDENTIFIER ||
               token.getType() == BSLToken.TokenType.KW_CONST;
    }
    
    /**
     * Adds virtual and override to the token's own modifier test, so both are collected like other
     * modifiers before a type.
     */
    private boolean isModifier(BSLToken token) {
        return token.isModifier() || 
               token.getType() == BSLToken.TokenType.KW_VIRTUAL ||
               token.getType() == BSLToken.TokenType.KW_OVERRIDE;
    }
    
    /**
     * The eleven assignment operators accepted by parseAssignment; any other token ends the
     * assignment level.
     */
    private boolean isAssignmentOperator(BSLToken token) {
        BSLToken.TokenType type = token.getType();
        return type == BSLToken.TokenType.OP_ASSIGN ||
               type == BSLToken.TokenType.OP_PLUS_ASSIGN ||
               type == BSLToken.TokenType.OP_MINUS_ASSIGN ||
               type == BSLToken.TokenType.OP_MULTIPLY_ASSIGN ||
               type == BSLToken.TokenType.OP_DIVIDE_ASSIGN ||
               type == BSLToken.TokenType.OP_MODULO_ASSIGN ||
               type == BSLToken.TokenType.OP_AND_ASSIGN ||
               type == BSLToken.TokenType.OP_OR_ASSIGN ||
               type == BSLToken.TokenType.OP_XOR_ASSIGN ||
               type == BSLToken.TokenType.OP_LSHIFT_ASSIGN ||
               type == BSLToken.TokenType.OP_RSHIFT_ASSIGN;
    }
    
    /**
     * Lookahead метод для определения, является ли выражение в скобках приведением типа.
     * Проверяет паттерн: ( тип )
     * Где тип содержит:
     * - встроенные типы данных (int, double, bool и т.д.)
     * - IDENTIFIER (пользовательский тип или класс)
     */
    private boolean isTypeLookahead() {
        // Accepts exactly one type token between parentheses. (int) is always a cast; (Name) is a
        // cast only when the token after ')' is an identifier, a literal, true, false or '('. So
        // (Point)p and (T)(x) are casts, while (a) - b, (a); and (int*) are not, the last because
        // '*' follows the type. Every path, including the catch, restores current to its entry
        // value, so the check consumes nothing.
        if (!check(BSLToken.TokenType.LPAREN)) {
            return false;
        }
        
        // Сохраняем текущую позицию
        int savedCurrent = current;
        
        try {
            // advance() — пропускаем LPAREN, current указывает на следующий токен
            advance();
            
            // Проверяем что первый токен после ( — это data type или IDENTIFIER
            BSLToken afterLparen = peek();
            boolean firstIsType = afterLparen.isDataType() || check(BSLToken.TokenType.IDENTIFIER);
            if (!firstIsType) {
                current = savedCurrent;
                return false;
            }
            
            // advance() — пропускаем проверенный токен
            advance();
            
            // Проверяем что следующий токен — это RPAREN
            if (!check(BSLToken.TokenType.RPAREN)) {
                current = savedCurrent;
                return false;
            }
            // advance() — пропускаем RPAREN
            advance();
            
            // Встроенные типы (int, double, float, long, bool) — всегда cast
            boolean firstIsDataType = afterLparen.isDataType();
            // parsePrimary accepts no built-in type token, so a parenthesised built-in type cannot
            // be a grouping and is accepted without looking past ')'.
            if (firstIsDataType) {
                current = savedCurrent;
                return true;
            }
            
            // IDENTIFIER — считаем cast, только если после ) следует значение
            boolean nextIsValue = check(BSLToken.TokenType.IDENTIFIER) ||
                                 check(BSLToken.TokenType.INTEGER_LITERAL) ||
                                 check(BSLToken.TokenType.DOUBLE_LITERAL) ||
                                 check(BSLToken.TokenType.STRING_LITERAL) ||
                                 check(BSLToken.TokenType.CHAR_LITERAL) ||
                                 check(BSLToken.TokenType.COLOR_LITERAL) ||
                                 check(BSLToken.TokenType.DATETIME_LITERAL) ||
                                 check(BSLToken.TokenType.KW_TRUE) ||
                                 check(BSLToken.TokenType.KW_FALSE) ||
                                 check(BSLToken.TokenType.LPAREN);
            
            current = savedCurrent;
            return nextIsValue;
            
        } catch (Exception e) {
            // Если что-то пошло не так в lookahead, восстанавливаем позицию
            current = savedCurrent;
            return false;
        }
    }
    
    /**
     * previous() supplies the line, so a token must have been consumed first; parseDeclaration
     * calls this right after advancing past the directive.
     */
    private void skipToEndOfLine() {
        // Drops every remaining token on the same line as the token just consumed.
        int line = previous().getLine();
        while (!isAtEnd() && peek().getLine() == line) {
            advance();
        }
    }
    
    /**
     * Recovery for parse(): first consumes the token where parsing stopped, then skips until just
     * after a ';' or just before class, struct, enum, for, while, if, return, #property, #include
     * or a built-in type. Because these stops can occur inside a function body, the remaining
     * statements and the closing '}' of that body are then read by parse() as top-level code.
     */
    private void synchronize() {
        advance();
        
        while (!isAtEnd()) {
            if (previous().getType() == BSLToken.TokenType.SEMICOLON) {
                return;
            }
            
            switch (peek().getType()) {
                case KW_CLASS:
                case KW_STRUCT:
                case KW_ENUM:
                case KW_FOR:
                case KW_WHILE:
                case KW_IF:
                case KW_RETURN:
                case PP_PROPERTY:
                case PP_INCLUDE:
                    return;
            }
            
            if (peek().isDataType()) {
                return;
            }
            
            advance();
        }
    }
    
    // ==================== Helper Methods ====================
    
    private boolean isAtEnd() {
        // Tests the current token for EOF; the whole parser relies on the token list ending with
        // it.
        return peek().getType() == BSLToken.TokenType.EOF;
    }
    
    /**
     * No bounds check: current stays inside the list only because advance() never moves past the
     * EOF token.
     */
    private BSLToken peek() {
        return tokens.get(current);
    }

    /**
     * Unlike peek(), returns null past the end of the list instead of indexing out of range; used
     * by parseStatement's two-token lookahead.
     */
    private BSLToken peekNext() {
        if (current + 1 < tokens.size()) {
            return tokens.get(current + 1);
        }
        return null;
    }

    /**
     * peekAt(0) equals peek() and peekAt(1) equals peekNext(); offsets beyond the list give null.
     */
    private BSLToken peekAt(int offset) {
        if (current + offset < tokens.size()) {
            return tokens.get(current + offset);
        }
        return null;
    }
    
    /**
     * Index current - 1 must exist, so it is read only after a token has been consumed.
     */
    private BSLToken previous() {
        return tokens.get(current - 1);
    }
    
    /**
     * At EOF the cursor stays put and the token before EOF is returned, so repeated calls at the
     * end return the same token and never run off the list.
     */
    private BSLToken advance() {
        if (!isAtEnd()) current++;
        return previous();
    }
    
    /**
     * Always false at EOF, even for the EOF type itself, so match and consume never succeed at the
     * end and loops guarded by check stop there.
     */
    private boolean check(BSLToken.TokenType type) {
        if (isAtEnd()) return false;
        return peek().getType() == type;
    }
    
    /**
     * Tries the types in order and consumes at most one token; the first type that fits wins.
     */
    private boolean match(BSLToken.TokenType... types) {
        for (BSLToken.TokenType type : types) {
            if (check(type)) {
                advance();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the consumed token so callers can read its position; on mismatch the error carries
     * the given message and the position of the token actually found.
     */
    private BSLToken consume(BSLToken.TokenType type, String message) {
        if (check(type)) return advance();
        throw error(message);
    }
    
    /**
     * Builds but does not throw the exception; callers write throw error(...) so the statement
     * ends their method.
     */
    private ParseException error(String message) {
        BSLToken token = peek();
        return new ParseException(message, token.getLine(), token.getColumn());
    }
    
    /**
     * Returns the live internal list, not a copy, so it also shows errors added by later calls.
     */
    public List<ParserError> getErrors() {
        return errors;
    }
    
    /**
     * True once any error has been recorded by any call on this instance.
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }
    
    // ==================== Exception Classes ====================
    
    private static class ParseException extends RuntimeException {
        /**
         * Unchecked, so it passes through the recursive methods without throws clauses; it carries
         * the offending token's position and is turned into a ParserError where it is caught.
         */
        final int line;
        final int column;
        
        ParseException(String message, int line, int column) {
            super(message);
            this.line = line;
            this.column = column;
        }
    }
    
    /**
     * Информация об ошибке парсера
     */
    public static class ParserError {
        /**
         * Holds one reported error, fixed at construction: the message and the position of the
         * token where parsing failed.
         */
        private final String message;
        private final int line;
        private final int column;
        
        public ParserError(String message, int line, int column) {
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
