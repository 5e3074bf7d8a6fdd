/*
 * Builds a syntax tree from a token list by recursive descent. parseTranslationUnit loops over
 * top-level items, and parseExternalDeclaration sends each one to the preprocessor, class, struct,
 * enum, declaration or statement parsers. Those parsers reach the expression chain, which runs
 * from assignment down through one method per precedence level to parsePrimary. Every method
 * shares one cursor, position, which moves only through advance and is read through peek, check,
 * matchAny and expect. Syntax errors are thrown as ParseException, recorded as ParseError at the
 * catch sites and read back through getErrors and hasErrors. The token list is expected to end
 * with an EOF token, because the cursor halts there and every loop tests for it.
 */
package com.zalronix.bsl.ast;

import java.util.ArrayList;
import java.util.List;

import com.zalronix.bsl.ast.SyntaxTree.ArrayAccess;
import com.zalronix.bsl.ast.SyntaxTree.ArrayLiteral;
import com.zalronix.bsl.ast.SyntaxTree.AssignmentExpression;
import com.zalronix.bsl.ast.SyntaxTree.BinaryExpression;
import com.zalronix.bsl.ast.SyntaxTree.BlockStatement;
import com.zalronix.bsl.ast.SyntaxTree.BreakStatement;
import com.zalronix.bsl.ast.SyntaxTree.CallExpression;
import com.zalronix.bsl.ast.SyntaxTree.CaseClause;
import com.zalronix.bsl.ast.SyntaxTree.CastExpression;
import com.zalronix.bsl.ast.SyntaxTree.ClassDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.ConditionalExpression;
import com.zalronix.bsl.ast.SyntaxTree.ContinueStatement;
import com.zalronix.bsl.ast.SyntaxTree.DoWhileStatement;
import com.zalronix.bsl.ast.SyntaxTree.EnumConstant;
import com.zalronix.bsl.ast.SyntaxTree.EnumDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.ExpressionStatement;
import com.zalronix.bsl.ast.SyntaxTree.ForStatement;
import com.zalronix.bsl.ast.SyntaxTree.FunctionDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.Identifier;
import com.zalronix.bsl.ast.SyntaxTree.IfStatement;
import com.zalronix.bsl.ast.SyntaxTree.IncludeDirective;
import com.zalronix.bsl.ast.SyntaxTree.Literal;
import com.zalronix.bsl.ast.SyntaxTree.MacroDefinition;
import com.zalronix.bsl.ast.SyntaxTree.MemberAccess;
import com.zalronix.bsl.ast.SyntaxTree.NewExpression;
import com.zalronix.bsl.ast.SyntaxTree.Node;
import com.zalronix.bsl.ast.SyntaxTree.Parameter;
import com.zalronix.bsl.ast.SyntaxTree.PropertyPragma;
import com.zalronix.bsl.ast.SyntaxTree.ReturnStatement;
import com.zalronix.bsl.ast.SyntaxTree.SizeofExpression;
import com.zalronix.bsl.ast.SyntaxTree.StructDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.SwitchStatement;
import com.zalronix.bsl.ast.SyntaxTree.TranslationUnit;
import com.zalronix.bsl.ast.SyntaxTree.UnaryExpression;
import com.zalronix.bsl.ast.SyntaxTree.VariableDeclaration;
import com.zalronix.bsl.ast.SyntaxTree.WhileStatement;

public class Parser {
    /**
     * The token list is only read, never changed; position indexes into it.
     */
    private final List<Token> tokens;
    /**
     * Errors gathered by every parse call on this instance; the list is never cleared, so repeated
     * calls keep appending to it.
     */
    private final List<ParseError> errors;
    /**
     * The cursor starts at 0 and is never reset. After parseTranslationUnit it rests on EOF, so a
     * second call on the same instance returns an empty unit.
     */
    private int position = 0;
    /**
     * Used only to label the TranslationUnit that parseTranslationUnit returns.
     */
    private final String fileName;

    public Parser(List<Token> tokens, String fileName) {
        this.tokens = tokens;
        this.errors = new ArrayList<>();
        this.fileName = fileName;
    }

    /**
     * Parses one expression starting at the cursor. A syntax error becomes a ParseError and the
     * result is null, so callers must check for null or call hasErrors. Any tokens after the
     * expression are left unread.
     */
    public Node parseExpression() {
        try {
            return parseExpressionValue();
        } catch (ParseException e) {
            // The position comes from the token where the error was detected, not from the start
            // of the expression.
            errors.add(new ParseError(e.getMessage(), e.line, e.column));
            return null;
        }
    }

    public TranslationUnit parseTranslationUnit() {
        List<Node> declarations = new ArrayList<>();
        // recover always consumes at least one token when not at EOF. Because this loop only runs
        // while not at EOF, each failed item moves the cursor forward and the loop cannot spin on
        // one bad token.
        while (!atEnd()) {
            try {
                Node declaration = parseExternalDeclaration();
                // Null marks a preprocessor line that was skipped, so it adds nothing to the unit.
                if (declaration != null) declarations.add(declaration);
            } catch (ParseException e) {
                errors.add(new ParseError(e.getMessage(), e.line, e.column));
                // After an error the partly parsed item is dropped, and parsing resumes at the
                // point recover chooses.
                recover();
            }
        }
        return new TranslationUnit(fileName, declarations);
    }

    /**
     * The order of tests matters. The three known directives come first, then any other
     * preprocessor token, then leading modifiers, then class, struct and enum keywords, then
     * declarations, and finally statements. Modifiers gathered before struct or enum are not
     * passed on to those parsers.
     */
    private Node parseExternalDeclaration() {
        if (check(Token.TokenType.PP_PROPERTY)) return parseProperty();
        if (check(Token.TokenType.PP_INCLUDE)) return parseInclude();
        if (check(Token.TokenType.PP_DEFINE)) return parseDefine();
        // Any other directive is consumed together with every remaining token on its line.
        if (peek().isPreprocessor()) {
            // Прочие директивы препроцессора пропускаем до конца строки
            advance();
            // skipLine reads the line of the token just consumed, which is the directive itself.
            skipLine();
            return null;
        }

        // Modifiers run until the first token that isModifierStart rejects, so several can stack,
        // such as a modifier followed by virtual.
        List<String> modifiers = new ArrayList<>();
        while (isModifierStart(peek())) {
            modifiers.add(advance().getValue());
        }

        if (check(Token.TokenType.KW_CLASS)) return parseClassDeclaration(modifiers);
        if (check(Token.TokenType.KW_STRUCT)) return parseStruct();
        if (check(Token.TokenType.KW_ENUM)) return parseEnum();

        // isTypeStart accepts any identifier, so a top-level item that begins with a name is
        // always read as a declaration. Only items that begin with some other token reach
        // parseStatement.
        if (isTypeStart(peek())) return parseDeclaration(modifiers);

        return parseStatement();
    }

    private PropertyPragma parseProperty() {
        Token token = advance();
        int line = token.getLine();
        int col = token.getColumn();
        // The name may be missing, in which case it is the empty string and every later token on
        // the line becomes the value.
        String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
        StringBuilder value = new StringBuilder();
        // Each token value is followed by one space and the whole is trimmed, so the tokens a, b
        // and c on the line give the value "a b c".
        while (!atEnd() && peek().getLine() == line) {
            value.append(advance().getValue()).append(" ");
        }
        String val = value.toString().trim();
        // When the joined text both starts and ends with a double quote, one quote is removed from
        // each end, so the text "x y" wrapped in quotes becomes x y.
        if (val.startsWith("\"") && val.endsWith("\"")) val = val.substring(1, val.length() - 1);
        return new PropertyPragma(line, col, name, val);
    }

    /**
     * An include takes either an angle-bracket form or a string-literal form. If neither follows
     * the directive, the path stays empty and isSystem stays false.
     */
    private IncludeDirective parseInclude() {
        Token token = advance();
        int line = token.getLine();
        int col = token.getColumn();
        String path = "";
        boolean isSystem = false;
        // Token values between '<' and '>' are joined with no spaces, so the tokens a, / and b
        // give the path a/b.
        if (check(Token.TokenType.OP_LESS)) {
            advance();
            isSystem = true;
            StringBuilder sb = new StringBuilder();
            while (!check(Token.TokenType.OP_GREATER) && !atEnd()) {
                sb.append(advance().getValue());
            }
            // A missing '>' is tolerated; the loop has already stopped at EOF in that case.
            matchAny(Token.TokenType.OP_GREATER);
            path = sb.toString();
        } else if (check(Token.TokenType.STRING_LITERAL)) {
            path = advance().getValue();
        }
        return new IncludeDirective(line, col, path, isSystem);
    }

    /**
     * Parses a define as either a function-like macro with parameters and an expression body, or
     * an object-like macro whose value is the rest of the line as text. Errors inside a macro body
     * are recorded here and do not escape, so the definition is still returned.
     */
    private MacroDefinition parseDefine() {
        Token token = advance();
        int line = token.getLine();
        int col = token.getColumn();
        // With no identifier the name is empty and the code always takes the object-like branch,
        // because nameTok is null.
        Token nameTok = check(Token.TokenType.IDENTIFIER) ? advance() : null;
        String name = nameTok != null ? nameTok.getValue() : "";
        
        // Проверяем, является ли это макросом функции.
        // Это должна быть строго '(' сразу после имени, без пробелов
        boolean isFunctionMacro = false;
        // Example: the name token SQR at column 9 spans three characters. A '(' at column 12
        // therefore makes a function macro, while a '(' at column 13 leaves an object macro whose
        // text starts with '('.
        if (nameTok != null && check(Token.TokenType.LPAREN)) {
            Token lparen = peek();
            // Токены на одной строке, и позиция колонки '(' равна позиции колонки имени + длина имени
            isFunctionMacro = (lparen.getLine() == nameTok.getLine()) && 
                              (lparen.getColumn() == nameTok.getColumn() + name.length());
        }

        if (isFunctionMacro) {
            advance(); // Потребляем '('
            List<String> params = new ArrayList<>();
            if (!check(Token.TokenType.RPAREN)) {
                // Each pass takes one identifier or skips one other token. The loop continues only
                // while a comma follows, so an unexpected token can end the parameter list early.
                do {
                    if (check(Token.TokenType.IDENTIFIER)) {
                        params.add(advance().getValue());
                    } else if (!check(Token.TokenType.RPAREN)) {
                        advance(); // Пропускаем неожиданные токены, пытаясь найти RPAREN
                    }
                } while (matchAny(Token.TokenType.COMMA));
            }
            // A missing ')' is tolerated, and body parsing starts wherever the cursor stands.
            if (check(Token.TokenType.RPAREN)) advance();
            
            Node body = null;
            try {
                // The body is parsed only when its first token is on the define's own line. A
                // function macro with nothing after ')' on that line therefore keeps a null body.
                if (!atEnd() && peek().getLine() == line) body = parseExpressionValue();
            } catch (ParseException e) {
                // Добавляем в сообщение контекст из следующих токенов
                StringBuilder ctx = new StringBuilder();
                // The context lists up to eight tokens from the point of failure, each written as
                // TYPE('value') and separated by spaces, and it stops early at the end of the
                // list.
                for (int i = 0; i < 8; i++) {
                    int idx = position + i;
                    if (idx >= tokens.size()) break;
                    Token t = tokens.get(idx);
                    if (i > 0) ctx.append(' ');
                    ctx.append(t.getType()).append("('").append(t.getValue()).append("')");
                }
                // The error keeps the exception's own line and column; the extra text only adds
                // the macro name, the parameters and the context.
                errors.add(new ParseError("Macro " + name + ": " + e.getMessage() + " | params=" + params + " | at: " + ctx, e.line, e.column));
            }
            while (!atEnd() && peek().getLine() == line) advance();
            // Function macros are built with empty value text, and setMacro then attaches the
            // parameter names and the parsed body.
            MacroDefinition m = new MacroDefinition(line, col, name, "");
            m.setMacro(params, body);
            return m;
        } else {
            // Object-like values are joined the same way as property values. For example, the
            // tokens 1, + and 2 give the text "1 + 2", and an empty line gives an empty string.
            StringBuilder value = new StringBuilder();
            while (!atEnd() && peek().getLine() == line) {
                value.append(advance().getValue()).append(" ");
            }
            return new MacroDefinition(line, col, name, value.toString().trim());
        }
    }

    /**
     * Reads a type and a name, plus an optional bracketed size after the name. It then decides on
     * the next token: '(' means a function, and anything else means variables. The line and column
     * come from the first token of the type.
     */
    private Node parseDeclaration(List<String> modifiers) {
        int line = peek().getLine();
        int col = peek().getColumn();
        String type = parseTypeName();
        if (!check(Token.TokenType.IDENTIFIER)) throw newError("Expected identifier after type");
        String name = advance().getValue();
        
        // The bracket is consumed before the function check, so for a function these values are
        // read and then not passed on.
        boolean isArray = false;
        Node arraySize = null;
        if (check(Token.TokenType.LBRACKET)) {
            advance();
            isArray = true;
            if (!check(Token.TokenType.RBRACKET)) arraySize = parseExpressionValue();
            expect(Token.TokenType.RBRACKET, "Expected ']'");
        }

        // The '(' is left in place so that parseFunction can consume it with its own expect.
        if (check(Token.TokenType.LPAREN)) {
            return parseFunction(line, col, type, name, modifiers);
        }
        
        return parseVariables(line, col, type, name, modifiers, isArray, arraySize);
    }

    /**
     * Parameters are read as a comma-separated list. A body in braces follows, or else a ';' ends
     * a prototype whose body is null.
     */
    private FunctionDeclaration parseFunction(int line, int col, String type, String name, List<String> modifiers) {
        expect(Token.TokenType.LPAREN, "Expected '('");
        List<Parameter> params = new ArrayList<>();
        if (!check(Token.TokenType.RPAREN)) {
            do {
                params.add(parseParameter());
            } while (matchAny(Token.TokenType.COMMA));
        }
        expect(Token.TokenType.RPAREN, "Expected ')'");
        
        BlockStatement body = null;
        if (check(Token.TokenType.LBRACE)) {
            body = parseBlock();
        } else {
            expect(Token.TokenType.SEMICOLON, "Expected ';'");
        }
        return new FunctionDeclaration(line, col, type, name, params, body, modifiers);
    }

    /**
     * Reads a parameter as the parts const, type, '&', name, an optional bracket and an optional
     * default value, in that order. Each part except the type may be absent, and a missing name is
     * stored as "".
     */
    private Parameter parseParameter() {
        int line = peek().getLine();
        int col = peek().getColumn();
        // const is consumed here before parseTypeName sees it. The resulting type string has no
        // "const " prefix; the flag alone records it.
        boolean isConst = matchAny(Token.TokenType.KW_CONST);
        String type = parseTypeName();
        // Here OP_BITWISE_AND is read as the reference mark, not as an operator. For `const Foo &s
        // = x` this gives isConst true, type Foo, isRef true, name s and default x.
        boolean isRef = matchAny(Token.TokenType.OP_BITWISE_AND);
        String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        if (check(Token.TokenType.LBRACKET)) {
            advance();
            // A bracket size on a parameter is parsed for syntax only and then dropped; Parameter
            // keeps no array information.
            if (!check(Token.TokenType.RBRACKET)) parseExpressionValue();
            expect(Token.TokenType.RBRACKET, "Expected ']'");
        }

        // The default value is a full expression, so it may itself contain an assignment or a
        // ternary.
        Node defaultValue = null;
        if (matchAny(Token.TokenType.OP_ASSIGN)) {
            defaultValue = parseExpressionValue();
        }
        return new Parameter(line, col, type, name, defaultValue, isRef, isConst);
    }

    /**
     * A single declarator gives one VariableDeclaration. Several comma-separated declarators give
     * a BlockStatement holding one declaration each, all sharing the same type and the same
     * modifiers list object.
     */
    private Node parseVariables(int line, int col, String type, String name, List<String> modifiers, boolean isArray, Node arraySize) {
        Node init = null;
        if (matchAny(Token.TokenType.OP_ASSIGN)) {
            if (check(Token.TokenType.LBRACE)) {
                init = parseInitializerList();
            } else {
                init = parseExpressionValue();
            }
        }
        
        // Example: `int a = 1, b[3], c;` gives a block of three declarations. The first is a with
        // initializer 1, the second is b as an array of size 3, and the third is c with no
        // initializer. Each later declaration is positioned at its own name.
        if (check(Token.TokenType.COMMA)) {
            List<Node> vars = new ArrayList<>();
            vars.add(new VariableDeclaration(line, col, type, name, init, modifiers, isArray, arraySize));
            while (matchAny(Token.TokenType.COMMA)) {
                int l = peek().getLine();
                int c = peek().getColumn();
                boolean arr = false;
                Node size = null;
                // After a comma only a name may follow; a type or a '*' there is an error.
                if (!check(Token.TokenType.IDENTIFIER)) throw newError("Expected variable name after ','");
                String n = advance().getValue();
                
                if (check(Token.TokenType.LBRACKET)) {
                    advance();
                    arr = true;
                    if (!check(Token.TokenType.RBRACKET)) size = parseExpressionValue();
                    expect(Token.TokenType.RBRACKET, "Expected ']'");
                }

                Node i = null;
                if (matchAny(Token.TokenType.OP_ASSIGN)) {
                    if (check(Token.TokenType.LBRACE)) {
                        i = parseInitializerList();
                    } else {
                        i = parseExpressionValue();
                    }
                }
                vars.add(new VariableDeclaration(l, c, type, n, i, modifiers, arr, size));
            }
            // One ';' closes the whole list of declarators.
            expect(Token.TokenType.SEMICOLON, "Expected ';'");
            // This block only groups the declarations, so tree walkers find several declarations
            // under one block node here.
            return new BlockStatement(line, col, vars);
        } else {
            expect(Token.TokenType.SEMICOLON, "Expected ';'");
            return new VariableDeclaration(line, col, type, name, init, modifiers, isArray, arraySize);
        }
    }

    /**
     * Nested braces recurse, so `{ {1,2}, {3} }` gives an ArrayLiteral holding two ArrayLiterals.
     * `{}` gives an empty element list.
     */
    private ArrayLiteral parseInitializerList() {
        Token startTok = expect(Token.TokenType.LBRACE, "Expected '{'");
        int line = startTok.getLine();
        int col = startTok.getColumn();
        List<Node> elements = new ArrayList<>();
        if (!check(Token.TokenType.RBRACE)) {
            // A comma before the closing '}' makes the loop try to read an expression at '}', so a
            // trailing comma is rejected here. parseEnum, by contrast, accepts one.
            do {
                if (check(Token.TokenType.LBRACE)) {
                    elements.add(parseInitializerList());
                } else {
                    elements.add(parseExpressionValue());
                }
            } while (matchAny(Token.TokenType.COMMA));
        }
        expect(Token.TokenType.RBRACE, "Expected '}'");
        return new ArrayLiteral(line, col, elements);
    }

    /**
     * Reads a class name, an optional base clause, and a brace-enclosed member list. Only
     * declarations starting with a type are kept as members, and each one keeps its own modifiers.
     */
    private ClassDeclaration parseClassDeclaration(List<String> modifiers) {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        String baseClass = null;
        // OP_TERNARY_C is the ':' token, here read as the start of the base clause. Only one base
        // name is read.
        if (check(Token.TokenType.OP_TERNARY_C)) {
            advance();
            // Пропускаем спецификатор доступа перед именем базового класса
            if (check(Token.TokenType.KW_PUBLIC) || check(Token.TokenType.KW_PRIVATE) || check(Token.TokenType.KW_PROTECTED)) {
                advance();
            }
            if (check(Token.TokenType.IDENTIFIER)) {
                baseClass = advance().getValue();
            }
        }

        expect(Token.TokenType.LBRACE, "Expected '{'");
        List<Node> members = new ArrayList<>();
        while (!check(Token.TokenType.RBRACE) && !atEnd()) {
            List<String> memberModifiers = new ArrayList<>();
            // An access word takes an optional ':' after it and becomes a modifier of the next
            // member only. For example, `public: int a; int b;` gives a the modifiers [public] and
            // b none.
            if (check(Token.TokenType.KW_PUBLIC) || check(Token.TokenType.KW_PRIVATE) || check(Token.TokenType.KW_PROTECTED)) {
                memberModifiers.add(advance().getValue());
                matchAny(Token.TokenType.OP_TERNARY_C);
            }
            
            // Further modifiers are appended after the access word, in source order.
            while (isModifierStart(peek())) {
                memberModifiers.add(advance().getValue());
            }

            if (isTypeStart(peek())) {
                members.add(parseDeclaration(memberModifiers));
            } else {
                // A token that cannot start a member is skipped by itself, and the loop tries
                // again at the next one.
                advance(); // Пропускаем неожиданное
            }
        }
        expect(Token.TokenType.RBRACE, "Expected '}'");
        // The ';' after the closing brace is optional.
        matchAny(Token.TokenType.SEMICOLON);
        return new ClassDeclaration(line, col, name, baseClass, members);
    }

    /**
     * Reads a struct's fields as simple typed declarations. Every field records the line and
     * column of the struct keyword and gets a fresh, empty modifiers list.
     */
    private StructDeclaration parseStruct() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
        expect(Token.TokenType.LBRACE, "Expected '{'");
        // Each field takes a single name, an optional bracket and an optional initializer, which
        // is a plain expression and never a brace list. A token that cannot start a type is
        // skipped.
        List<VariableDeclaration> fields = new ArrayList<>();
        while (!check(Token.TokenType.RBRACE) && !atEnd()) {
            if (isTypeStart(peek())) {
                String type = parseTypeName();
                String fname = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
                
                boolean isArray = false;
                Node arraySize = null;
                if (check(Token.TokenType.LBRACKET)) {
                    advance();
                    isArray = true;
                    if (!check(Token.TokenType.RBRACKET)) arraySize = parseExpressionValue();
                    expect(Token.TokenType.RBRACKET, "Expected ']'");
                }

                Node init = null;
                if (matchAny(Token.TokenType.OP_ASSIGN)) init = parseExpressionValue();
                expect(Token.TokenType.SEMICOLON, "Expected ';'");
                // A missing field name is stored as "".
                fields.add(new VariableDeclaration(line, col, type, fname, init, new ArrayList<>(), isArray, arraySize));
            } else {
                advance();
            }
        }
        expect(Token.TokenType.RBRACE, "Expected '}'");
        matchAny(Token.TokenType.SEMICOLON);
        return new StructDeclaration(line, col, name, fields);
    }

    /**
     * Reads enum constants, each with an optional '=' value; a constant without a value keeps
     * null.
     */
    private EnumDeclaration parseEnum() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
        expect(Token.TokenType.LBRACE, "Expected '{'");
        List<EnumConstant> constants = new ArrayList<>();
        // The loop stops when a comma is followed by '}', so one trailing comma is allowed: `{A, B
        // = 5,}` gives A with null and B with 5.
        if (!check(Token.TokenType.RBRACE)) {
            do {
                int l = peek().getLine();
                int c = peek().getColumn();
                String cname = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
                Node val = null;
                if (matchAny(Token.TokenType.OP_ASSIGN)) val = parseExpressionValue();
                constants.add(new EnumConstant(l, c, cname, val));
            } while (matchAny(Token.TokenType.COMMA) && !check(Token.TokenType.RBRACE));
        }
        expect(Token.TokenType.RBRACE, "Expected '}'");
        matchAny(Token.TokenType.SEMICOLON);
        return new EnumDeclaration(line, col, name, constants);
    }

    /**
     * Statement keywords are dispatched first. What remains is either a declaration or an
     * expression statement, decided by the lookahead below.
     */
    private Node parseStatement() {
        if (check(Token.TokenType.LBRACE)) return parseBlock();
        if (check(Token.TokenType.KW_IF)) return parseIf();
        if (check(Token.TokenType.KW_FOR)) return parseFor();
        if (check(Token.TokenType.KW_WHILE)) return parseWhile();
        if (check(Token.TokenType.KW_DO)) return parseDoWhile();
        if (check(Token.TokenType.KW_SWITCH)) return parseSwitch();
        if (check(Token.TokenType.KW_RETURN)) return parseReturn();
        if (check(Token.TokenType.KW_BREAK)) return parseBreak();
        if (check(Token.TokenType.KW_CONTINUE)) return parseContinue();

        // Modifiers followed by a type start a declaration. When no type follows, the modifiers
        // are consumed and dropped, and the statement is parsed as an expression.
        if (isModifierStart(peek())) {
            List<String> modifiers = new ArrayList<>();
            while (isModifierStart(peek())) {
                modifiers.add(advance().getValue());
            }
            if (isTypeStart(peek())) return parseDeclaration(modifiers);
        }

        // A built-in data type always starts a declaration. For an identifier the next one or two
        // tokens decide, because `x = 1;` also begins with an identifier.
        if (isTypeStart(peek())) {
            // Объявление со встроенным типом данных
            if (peek().isDataType()) {
                return parseDeclaration(new ArrayList<>());
            }
            // Объявление с пользовательским типом: "Type name" или "Type* name"
            if (peek().getType() == Token.TokenType.IDENTIFIER && peekNext() != null) {
                Token.TokenType next = peekNext().getType();
                if (next == Token.TokenType.IDENTIFIER ||
                    (next == Token.TokenType.OP_MULTIPLY && peekAt(2) != null && peekAt(2).getType() == Token.TokenType.IDENTIFIER)) {
                    return parseDeclaration(new ArrayList<>());
                }
            }
        }

        return parseExpressionStatement();
    }

    /**
     * Statements are read until '}'. Hitting EOF first makes expect throw "Expected '}'".
     */
    private BlockStatement parseBlock() {
        Token t = expect(Token.TokenType.LBRACE, "Expected '{'");
        int line = t.getLine();
        int col = t.getColumn();
        List<Node> stmts = new ArrayList<>();
        while (!check(Token.TokenType.RBRACE) && !atEnd()) {
            Node s = parseStatement();
            if (s != null) stmts.add(s);
        }
        expect(Token.TokenType.RBRACE, "Expected '}'");
        return new BlockStatement(line, col, stmts);
    }

    /**
     * The else, if present, is taken by the innermost if being parsed, so in `if (a) if (b) x;
     * else y;` the else belongs to the if on b.
     */
    private IfStatement parseIf() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        expect(Token.TokenType.LPAREN, "Expected '(' after 'if'");
        Node cond = parseExpressionValue();
        expect(Token.TokenType.RPAREN, "Expected ')' after condition");
        Node then = parseStatement();
        Node elseB = null;
        // With no else keyword the branch stays null.
        if (matchAny(Token.TokenType.KW_ELSE)) elseB = parseStatement();
        return new IfStatement(line, col, cond, then, elseB);
    }

    /**
     * All three header parts are optional. Because expressions have no comma operator, comma lists
     * in the initializer and the update are gathered here into BlockStatements.
     */
    private ForStatement parseFor() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        expect(Token.TokenType.LPAREN, "Expected '('");
        Node init = null;
        if (!check(Token.TokenType.SEMICOLON)) {
            // Only a built-in data type starts a declaration here. Those declarations take no
            // arrays or modifiers and all use the for keyword's line and column.
            if (peek().isDataType()) {
                String type = parseTypeName();
                String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
                Node val = null;
                if (matchAny(Token.TokenType.OP_ASSIGN)) val = parseExpressionValue();
                VariableDeclaration first = new VariableDeclaration(line, col, type, name, val, new ArrayList<>(), false, null);
                
                // Example: `for (int i = 0, j = 9; i < j; i++, j--)` gives an init block holding
                // two declarations, a binary condition, and an update block holding two postfix
                // expressions.
                if (check(Token.TokenType.COMMA)) {
                    List<Node> vars = new ArrayList<>();
                    vars.add(first);
                    while (matchAny(Token.TokenType.COMMA)) {
                        String n = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
                        Node v = null;
                        if (matchAny(Token.TokenType.OP_ASSIGN)) v = parseExpressionValue();
                        vars.add(new VariableDeclaration(line, col, type, n, v, new ArrayList<>(), false, null));
                    }
                    init = new BlockStatement(line, col, vars);
                } else {
                    init = first;
                }
            } else {
                // Without a leading data type the initializer is read as one expression, such as
                // `i = 0`.
                init = parseExpressionValue();
            }
        }
        expect(Token.TokenType.SEMICOLON, "Expected ';' after for initializer");
        Node cond = null;
        if (!check(Token.TokenType.SEMICOLON)) cond = parseExpressionValue();
        expect(Token.TokenType.SEMICOLON, "Expected ';' after for condition");
        Node update = null;
        // An empty condition stays null. Likewise, an update is parsed only when something appears
        // before ')'.
        if (!check(Token.TokenType.RPAREN)) {
            update = parseExpressionValue();
            if (check(Token.TokenType.COMMA)) {
                List<Node> exprs = new ArrayList<>();
                exprs.add(update);
                while (matchAny(Token.TokenType.COMMA)) {
                    exprs.add(parseExpressionValue());
                }
                update = new BlockStatement(line, col, exprs);
            }
        }
        expect(Token.TokenType.RPAREN, "Expected ')'");
        // The body is any statement, including a bare block.
        Node body = parseStatement();
        return new ForStatement(line, col, init, cond, update, body);
    }

    private WhileStatement parseWhile() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        expect(Token.TokenType.LPAREN, "Expected '('");
        Node cond = parseExpressionValue();
        expect(Token.TokenType.RPAREN, "Expected ')'");
        Node body = parseStatement();
        return new WhileStatement(line, col, cond, body);
    }

    /**
     * The body is parsed first; the trailing 'while (cond);' is then required, including its ';'.
     */
    private DoWhileStatement parseDoWhile() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        // The body is any statement, so a block or a single statement both work here.
        Node body = parseStatement();
        expect(Token.TokenType.KW_WHILE, "Expected 'while' after 'do' body");
        expect(Token.TokenType.LPAREN, "Expected '('");
        Node cond = parseExpressionValue();
        expect(Token.TokenType.RPAREN, "Expected ')'");
        expect(Token.TokenType.SEMICOLON, "Expected ';'");
        return new DoWhileStatement(line, col, body, cond);
    }

    /**
     * Each case collects the statements that follow it up to the next case, default or '}'. This
     * keeps fall-through groups apart: `case 1: case 2: f();` gives a clause for 1 with no
     * statements and a clause for 2 holding f().
     */
    private SwitchStatement parseSwitch() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        expect(Token.TokenType.LPAREN, "Expected '('");
        Node expr = parseExpressionValue();
        expect(Token.TokenType.RPAREN, "Expected ')'");
        expect(Token.TokenType.LBRACE, "Expected '{'");
        List<CaseClause> cases = new ArrayList<>();
        while (!check(Token.TokenType.RBRACE) && !atEnd()) {
            // The case value is parsed with the full expression grammar, and the ':' that ends it
            // is left for expect because only a '?' starts a ternary.
            if (check(Token.TokenType.KW_CASE)) {
                advance();
                int l = previous().getLine();
                int c = previous().getColumn();
                Node val = parseExpressionValue();
                expect(Token.TokenType.OP_TERNARY_C, "Expected ':'");
                List<Node> stmts = new ArrayList<>();
                // Every clause stores its statements in source order, and its position is that of
                // the case keyword.
                while (!check(Token.TokenType.KW_CASE) && !check(Token.TokenType.KW_DEFAULT) && !check(Token.TokenType.RBRACE) && !atEnd()) {
                    stmts.add(parseStatement());
                }
                cases.add(new CaseClause(l, c, val, stmts));
            } else if (check(Token.TokenType.KW_DEFAULT)) {
                // A default clause stores null as its value. Its statements run until the next
                // case or '}'.
                advance();
                int l = previous().getLine();
                int c = previous().getColumn();
                expect(Token.TokenType.OP_TERNARY_C, "Expected ':'");
                List<Node> stmts = new ArrayList<>();
                // This loop does not stop at another default keyword, so such a keyword is handed
                // to parseStatement.
                while (!check(Token.TokenType.KW_CASE) && !check(Token.TokenType.RBRACE) && !atEnd()) {
                    stmts.add(parseStatement());
                }
                cases.add(new CaseClause(l, c, null, stmts));
            } else {
                // A token outside any clause is skipped by itself.
                advance();
            }
        }
        expect(Token.TokenType.RBRACE, "Expected '}'");
        return new SwitchStatement(line, col, expr, cases);
    }

    /**
     * `return;` gives a null value; any other form needs an expression before the ';'.
     */
    private ReturnStatement parseReturn() {
        Token t = advance();
        int line = t.getLine();
        int col = t.getColumn();
        Node val = null;
        // The value is a full expression, so `return a = b;` is accepted.
        if (!check(Token.TokenType.SEMICOLON)) {
            val = parseExpressionValue();
        }
        expect(Token.TokenType.SEMICOLON, "Expected ';'");
        return new ReturnStatement(line, col, val);
    }

    /**
     * The node takes the keyword's position; the ';' is required. parseContinue follows the same
     * pattern.
     */
    private BreakStatement parseBreak() { 
        Token t = advance();
        expect(Token.TokenType.SEMICOLON, "Expected ';'");
        return new BreakStatement(t.getLine(), t.getColumn()); 
    }

    private ContinueStatement parseContinue() { 
        Token t = advance();
        expect(Token.TokenType.SEMICOLON, "Expected ';'");
        return new ContinueStatement(t.getLine(), t.getColumn()); 
    }

    /**
     * The position is that of the expression's first token, taken before any of it is consumed.
     */
    private ExpressionStatement parseExpressionStatement() {
        int line = peek().getLine();
        int col = peek().getColumn();
        Node expr = parseExpressionValue();
        expect(Token.TokenType.SEMICOLON, "Expected ';'");
        return new ExpressionStatement(line, col, expr);
    }

    /**
     * This is the single entry into the expression grammar, used by every statement and
     * declaration parser.
     */
    private Node parseExpressionValue() {
        return parseAssignment();
    }

    /**
     * The left side can be any conditional expression; nothing here checks that it can be assigned
     * to. For example, `a = b += 1` gives a = (b += 1).
     */
    private Node parseAssignment() {
        // Сначала парсим условное выражение (включает тернарный, логические, побитовые, отношения, сложение, умножение)
        Node expr = parseConditional();
        // После чего смотрим, не идет ли за ним оператор присваивания
        if (isAssignmentOperator(peek())) {
            // The operator text is kept as written, such as "+=", and the node is positioned at
            // the operator.
            Token op = advance();
            Node right = parseAssignment(); // Правоассоциативно
            return new AssignmentExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * The node is positioned at the '?'. The middle branch is a full expression that may contain
     * an assignment. The last branch recurses here, so `c ? x : y ? u : v` nests as c ? x : (y ? u
     * : v).
     */
    private Node parseConditional() {
        Node expr = parseLogicalOr();
        if (matchAny(Token.TokenType.OP_TERNARY_Q)) {
            int line = previous().getLine();
            int col = previous().getColumn();
            // The middle part may contain another ternary, whose own ':' is consumed before this
            // method looks for its ':'.
            Node thenB = parseExpressionValue();
            expect(Token.TokenType.OP_TERNARY_C, "Expected ':'");
            Node elseB = parseConditional();
            return new ConditionalExpression(line, col, expr, thenB, elseB);
        }
        return expr;
    }

    /**
     * Each binary level calls the next-tighter level for its operands and loops, so operators at
     * one level group to the left: `a || b || c` becomes (a || b) || c. From loosest to tightest,
     * the levels are ||, &&, |, ^, &, equality, relational, shift, additive and multiplicative.
     */
    private Node parseLogicalOr() {
        Node expr = parseLogicalAnd();
        while (matchAny(Token.TokenType.OP_LOGICAL_OR)) {
            Token op = previous();
            Node right = parseLogicalAnd();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * && binds tighter than ||, so `a || b && c` gives a || (b && c).
     */
    private Node parseLogicalAnd() {
        Node expr = parseBitwiseOr();
        while (matchAny(Token.TokenType.OP_LOGICAL_AND)) {
            Token op = previous();
            Node right = parseBitwiseOr();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * Bitwise OR sits below && and above ^, following the usual C order.
     */
    private Node parseBitwiseOr() {
        Node expr = parseBitwiseXor();
        while (matchAny(Token.TokenType.OP_BITWISE_OR)) {
            Token op = previous();
            Node right = parseBitwiseXor();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * ^ lies between | and &, so `a | b ^ c` gives a | (b ^ c).
     */
    private Node parseBitwiseXor() {
        Node expr = parseBitwiseAnd();
        while (matchAny(Token.TokenType.OP_BITWISE_XOR)) {
            Token op = previous();
            Node right = parseBitwiseAnd();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * Here OP_BITWISE_AND is the binary operator. Equality binds tighter, so `a & b == c` gives a
     * & (b == c).
     */
    private Node parseBitwiseAnd() {
        Node expr = parseEquality();
        while (matchAny(Token.TokenType.OP_BITWISE_AND)) {
            Token op = previous();
            Node right = parseEquality();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * Both equality operators share one level: `a == b != c` gives (a == b) != c.
     */
    private Node parseEquality() {
        Node expr = parseRelational();
        while (matchAny(Token.TokenType.OP_EQUAL, Token.TokenType.OP_NOT_EQUAL)) {
            Token op = previous();
            Node right = parseRelational();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * Shifts bind tighter than comparisons, so `a < b << 1` gives a < (b << 1).
     */
    private Node parseRelational() {
        Node expr = parseShift();
        while (matchAny(Token.TokenType.OP_LESS, Token.TokenType.OP_GREATER, Token.TokenType.OP_LESS_EQUAL, Token.TokenType.OP_GREATER_EQUAL)) {
            Token op = previous();
            Node right = parseShift();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * Left shift and right shift share one level and group to the left, like every binary level.
     */
    private Node parseShift() {
        Node expr = parseAdditive();
        while (matchAny(Token.TokenType.OP_LEFT_SHIFT, Token.TokenType.OP_RIGHT_SHIFT)) {
            Token op = previous();
            Node right = parseAdditive();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * `1 + 2 * 3` gives 1 + (2 * 3), and `a - b - c` gives (a - b) - c.
     */
    private Node parseAdditive() {
        Node expr = parseMultiplicative();
        while (matchAny(Token.TokenType.OP_PLUS, Token.TokenType.OP_MINUS)) {
            Token op = previous();
            Node right = parseMultiplicative();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * The operands are unary expressions, so `-a * b` gives (-a) * b.
     */
    private Node parseMultiplicative() {
        Node expr = parseUnary();
        while (matchAny(Token.TokenType.OP_MULTIPLY, Token.TokenType.OP_DIVIDE, Token.TokenType.OP_MODULO)) {
            Token op = previous();
            Node right = parseUnary();
            expr = new BinaryExpression(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        return expr;
    }

    /**
     * Prefix operators recurse into this method, so `!-x` gives !(-x). The last constructor
     * argument marks the operator as prefix.
     */
    private Node parseUnary() {
        if (matchAny(Token.TokenType.OP_LOGICAL_NOT, Token.TokenType.OP_MINUS, Token.TokenType.OP_BITWISE_NOT, Token.TokenType.OP_INCREMENT, Token.TokenType.OP_DECREMENT)) {
            Token op = previous();
            Node rightOp = parseUnary();
            return new UnaryExpression(op.getLine(), op.getColumn(), op.getValue(), rightOp, true);
        }
        // sizeof needs parentheses. Since isTypeStart accepts any identifier, `sizeof(x)` with a
        // plain name is stored as the type name "x" and not as an expression.
        if (matchAny(Token.TokenType.KW_SIZEOF)) {
            Token sizeofTok = previous();
            expect(Token.TokenType.LPAREN, "Expected '('");
            // The type form fills the type name and leaves the expression null; the expression
            // form does the opposite.
            if (isTypeStart(peek())) {
                String typeName = parseTypeName();
                expect(Token.TokenType.RPAREN, "Expected ')'");
                return new SizeofExpression(sizeofTok.getLine(), sizeofTok.getColumn(), typeName, null);
            } else {
                Node expr = parseExpressionValue();
                expect(Token.TokenType.RPAREN, "Expected ')'");
                return new SizeofExpression(sizeofTok.getLine(), sizeofTok.getColumn(), null, expr);
            }
        }
        // The type must be an identifier, and a missing one gives "". `new Foo` and `new Foo()`
        // both give an empty argument list.
        if (matchAny(Token.TokenType.KW_NEW)) {
            Token newTok = previous();
            String typeName = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
            
            List<Node> args = new ArrayList<>();
            // Arguments are full expressions separated by commas, and ')' must close the list.
            if (matchAny(Token.TokenType.LPAREN)) {
                if (!check(Token.TokenType.RPAREN)) {
                    do {
                        args.add(parseExpressionValue());
                    } while (matchAny(Token.TokenType.COMMA));
                }
                expect(Token.TokenType.RPAREN, "Expected ')'");
            }
            return new NewExpression(newTok.getLine(), newTok.getColumn(), typeName, args);
        }

        // Проверка на приведение типа: (int)x vs (x+y)
        if (check(Token.TokenType.LPAREN) && isCastAhead()) {
            // isCastAhead has already restored the cursor, so the '(' is consumed here and the
            // type is read again.
            Token castTok = advance();
            String type = parseTypeName();
            expect(Token.TokenType.RPAREN, "Expected ')'");
            // The operand is a unary expression, so `(int)a + b` gives ((int)a) + b, and casts may
            // chain.
            Node operand = parseUnary();
            return new CastExpression(castTok.getLine(), castTok.getColumn(), type, operand);
        }
        return parsePostfix();
    }

    /**
     * Suffixes apply in a loop, each wrapping the result so far. For example, `a.b[1](x)++` gives
     * a post-increment of a call of an index of a member access.
     */
    private Node parsePostfix() {
        Node expr = parsePrimary();

        while (true) {
            // The call node's position is taken after expect, so it is the closing ')'. An index
            // node likewise records its ']'.
            if (matchAny(Token.TokenType.LPAREN)) {
                List<Node> args = new ArrayList<>();
                if (!check(Token.TokenType.RPAREN)) {
                    do {
                        args.add(parseExpressionValue());
                    } while (matchAny(Token.TokenType.COMMA));
                }
                expect(Token.TokenType.RPAREN, "Expected ')'");
                expr = new CallExpression(previous().getLine(), previous().getColumn(), expr, args);
            } else if (matchAny(Token.TokenType.LBRACKET)) {
                Node index = parseExpressionValue();
                expect(Token.TokenType.RBRACKET, "Expected ']'");
                // The index is a full expression, so `a[i = 0]` is accepted.
                expr = new ArrayAccess(previous().getLine(), previous().getColumn(), expr, index);
            } else if (matchAny(Token.TokenType.OP_MEMBER)) {
                String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
                // The member node takes the name token's position, or the '.' when no name
                // follows, in which case the name is "".
                expr = new MemberAccess(previous().getLine(), previous().getColumn(), expr, name, false);
            } else if (matchAny(Token.TokenType.OP_POINTER)) { // Доступ к члену через указатель '->'
                String name = check(Token.TokenType.IDENTIFIER) ? advance().getValue() : "";
                expr = new MemberAccess(previous().getLine(), previous().getColumn(), expr, name, true);
            } else if (matchAny(Token.TokenType.OP_INCREMENT, Token.TokenType.OP_DECREMENT)) {
                // Постфиксный инкремент/декремент
                Token op = previous();
                // The last argument false marks the increment or decrement as postfix, as opposed
                // to the prefix form in parseUnary.
                expr = new UnaryExpression(op.getLine(), op.getColumn(), op.getValue(), expr, false);
            } else {
                break;
            }
        }
        return expr;
    }

    /**
     * The position is captured before anything is matched, so every literal and name reports its
     * own first token.
     */
    private Node parsePrimary() {
        int line = peek().getLine();
        int col = peek().getColumn();
        if (matchAny(Token.TokenType.KW_TRUE)) return new Literal(line, col, true, Literal.LiteralType.BOOLEAN);
        if (matchAny(Token.TokenType.KW_FALSE)) return new Literal(line, col, false, Literal.LiteralType.BOOLEAN);
        // The null literal carries a Java null as its value; the literal type tells it apart from
        // a missing node.
        if (matchAny(Token.TokenType.KW_NULL)) return new Literal(line, col, null, Literal.LiteralType.NULL);
        // this is represented as an ordinary Identifier named "this".
        if (matchAny(Token.TokenType.KW_THIS)) return new Identifier(line, col, "this");
        
        if (matchAny(Token.TokenType.INTEGER_LITERAL)) {
            String valStr = previous().getValue();
            long value;
            try {
                // Hex uses unsigned parsing, so 0xFFFFFFFFFFFFFFFF gives -1 as a long. Binary and
                // decimal use signed parsing, so values above Long.MAX_VALUE fail.
                if (valStr.startsWith("0x") || valStr.startsWith("0X")) value = Long.parseUnsignedLong(valStr.substring(2), 16);
                else if (valStr.startsWith("0b") || valStr.startsWith("0B")) value = Long.parseLong(valStr.substring(2), 2);
                else value = Long.parseLong(valStr);
            } catch (NumberFormatException e) {
                // Number format failures become parse errors at the literal's position.
                throw new ParseException("Invalid integer literal: " + valStr, line, col);
            }
            return new Literal(line, col, value, Literal.LiteralType.INTEGER);
        }
        if (matchAny(Token.TokenType.DOUBLE_LITERAL)) {
            // The token text is passed unchanged to Double.parseDouble.
            double value = Double.parseDouble(previous().getValue());
            return new Literal(line, col, value, Literal.LiteralType.DOUBLE);
        }
        if (matchAny(Token.TokenType.STRING_LITERAL)) return new Literal(line, col, previous().getValue(), Literal.LiteralType.STRING);
        if (matchAny(Token.TokenType.CHAR_LITERAL)) {
            String val = previous().getValue();
            // Only the first character of the token value is kept, and an empty value gives '\0'.
            char c = val.isEmpty() ? '\0' : val.charAt(0);
            return new Literal(line, col, c, Literal.LiteralType.CHAR);
        }
        if (matchAny(Token.TokenType.COLOR_LITERAL)) return new Literal(line, col, previous().getValue(), Literal.LiteralType.COLOR);
        if (matchAny(Token.TokenType.DATETIME_LITERAL)) return new Literal(line, col, previous().getValue(), Literal.LiteralType.DATETIME);

        if (matchAny(Token.TokenType.IDENTIFIER)) return new Identifier(line, col, previous().getValue());
        
        // Parentheses produce no node of their own; grouping survives only in the shape of the
        // tree.
        if (matchAny(Token.TokenType.LPAREN)) {
            Node expr = parseExpressionValue();
            expect(Token.TokenType.RPAREN, "Expected ')'");
            // The inner expression is returned as-is, so `(a)` and `a` give the same node.
            return expr;
        }

        // The error is positioned at the token that could not start an expression.
        throw newError("Expected expression");
    }

    /**
     * Builds a type name string from an optional const, one data-type or identifier token, and an
     * optional '*'.
     */
    private String parseTypeName() {
        StringBuilder sb = new StringBuilder();
        // const is kept as the prefix "const ", so `const Foo` gives "const Foo".
        if (check(Token.TokenType.KW_CONST)) {
            sb.append(advance().getValue()).append(" ");
        }
        // Only one token forms the base name, so a type written with several words is not joined
        // here.
        if (peek().isDataType()) {
            sb.append(advance().getValue());
        } else if (check(Token.TokenType.IDENTIFIER)) {
            sb.append(advance().getValue());
        }
        // The pointer mark of "Type *name", which parseStatement routes here, belongs to the type.
        matchAny(Token.TokenType.OP_MULTIPLY);
        // The '*' matched above is not added to the string, so `Foo*` and `Foo` give the same
        // name. Trimming turns a lone const into "const".
        return sb.toString().trim();
    }

    /**
     * This test is broad: any identifier qualifies, and each caller decides by other means whether
     * a declaration really follows.
     */
    private boolean isTypeStart(Token t) {
        return t.isDataType() || t.getType() == Token.TokenType.IDENTIFIER || t.getType() == Token.TokenType.KW_CONST;
    }

    /**
     * isModifier is widened here by the virtual and override keywords.
     */
    private boolean isModifierStart(Token t) {
        return t.isModifier() || t.getType() == Token.TokenType.KW_VIRTUAL || t.getType() == Token.TokenType.KW_OVERRIDE;
    }

    /**
     * Eleven operator types count as assignment: plain '=' and ten compound forms.
     */
    private boolean isAssignmentOperator(Token t) {
        Token.TokenType type = t.getType();
        return type == Token.TokenType.OP_ASSIGN || type == Token.TokenType.OP_PLUS_ASSIGN || 
               type == Token.TokenType.OP_MINUS_ASSIGN || type == Token.TokenType.OP_MULTIPLY_ASSIGN || 
               type == Token.TokenType.OP_DIVIDE_ASSIGN || type == Token.TokenType.OP_MODULO_ASSIGN ||
               type == Token.TokenType.OP_AND_ASSIGN || type == Token.TokenType.OP_OR_ASSIGN || 
               type == Token.TokenType.OP_XOR_ASSIGN || type == Token.TokenType.OP_LSHIFT_ASSIGN || 
               type == Token.TokenType.OP_RSHIFT_ASSIGN;
    }

    /**
     * Looks ahead for the exact pattern '(' T ')', where T is one data-type or identifier token.
     * Every path resets the cursor to its saved value, so calling it consumes nothing.
     */
    private boolean isCastAhead() {
        if (!check(Token.TokenType.LPAREN)) return false;
        // The cursor is saved here and restored on each return and in the catch block, so only the
        // result leaks out.
        int l = position;
        try {
            advance();
            boolean isDataType = peek().isDataType();
            if (!isDataType && !check(Token.TokenType.IDENTIFIER)) {
                position = l;
                return false;
            }
            advance();
            if (!check(Token.TokenType.RPAREN)) {
                position = l;
                return false;
            }
            advance(); 
            // Встроенный тип в скобках — всегда приведение: (int)x
            if (isDataType) {
                // A built-in type in parentheses always counts as a cast, even when an operator
                // follows it.
                position = l;
                return true;
            }
            // Для идентификатора в скобках решает токен после ')'
            boolean isNext = check(Token.TokenType.IDENTIFIER) || 
                   check(Token.TokenType.INTEGER_LITERAL) || 
                   check(Token.TokenType.DOUBLE_LITERAL) || 
                   check(Token.TokenType.STRING_LITERAL) ||
                   check(Token.TokenType.CHAR_LITERAL) ||
                   check(Token.TokenType.COLOR_LITERAL) ||
                   check(Token.TokenType.DATETIME_LITERAL) ||
                   check(Token.TokenType.KW_TRUE) || check(Token.TokenType.KW_FALSE) ||
                   check(Token.TokenType.LPAREN);
            // For a name in parentheses, only a following name, literal, true, false or '(' makes
            // it a cast. So `(Foo)x` and `(f)(y)` are casts, while `(x) + 1` and `(Foo)-1` are
            // not.
            position = l;
            return isNext;
        } catch (Exception e) {
            // Any runtime failure during lookahead counts as no cast, and the cursor is put back.
            position = l;
            return false;
        }
    }

    /**
     * Consumes the rest of the line of the token just consumed, comparing line numbers because
     * there are no newline tokens.
     */
    private void skipLine() {
        // previous() requires at least one consumed token, which the caller's advance provides.
        int line = previous().getLine();
        while (!atEnd() && peek().getLine() == line) advance();
    }

    // Пропускаем токены до конца оператора или до начала следующего объявления
    private void recover() {
        // The first advance always steps past the token where parsing failed. Example: in `int x =
        // ; y = 2;` the error is raised at ';', this call consumes it, the loop returns, and
        // parsing resumes at y.
        advance();
        while (!atEnd()) {
            // Stopping just after a ';' means the next item starts cleanly after the end of the
            // failed statement.
            if (previous().getType() == Token.TokenType.SEMICOLON) return;
            switch (peek().getType()) {
                case KW_CLASS: case KW_STRUCT: case KW_ENUM:
                case KW_FOR: case KW_WHILE: case KW_IF: case KW_RETURN:
                case PP_PROPERTY: case PP_INCLUDE:
                    return;
            }
            // A built-in data type counts as the start of a new declaration, so recovery stops
            // before it without consuming it.
            if (peek().isDataType()) return;
            advance();
        }
    }

    /**
     * A list without a final EOF token would let peek run past the end.
     */
    private boolean atEnd() { return peek().getType() == Token.TokenType.EOF; }
    /**
     * The cursor never moves beyond the EOF token, so this call stays in range once the end is
     * reached.
     */
    private Token peek() { return tokens.get(position); }
    /**
     * Returns null instead of throwing when the lookahead would leave the list.
     */
    private Token peekNext() { return position + 1 < tokens.size() ? tokens.get(position + 1) : null; }
    private Token peekAt(int offset) { return position + offset < tokens.size() ? tokens.get(position + offset) : null; }
    /**
     * Valid only after at least one token has been consumed, because at position 0 it would read
     * index -1.
     */
    private Token previous() { return tokens.get(position - 1); }
    /**
     * At EOF the cursor stays put and the call returns the token before EOF, so a caller reading
     * advance().getValue() at the end of input gets that earlier token again.
     */
    private Token advance() { if (!atEnd()) position++; return previous(); }
    /**
     * At EOF this returns false for every type, EOF included, so callers test for the end with
     * atEnd.
     */
    private boolean check(Token.TokenType type) { if (atEnd()) return false; return peek().getType() == type; }
    /**
     * At most one token is consumed: the first listed type that matches wins, and nothing moves
     * when none match.
     */
    private boolean matchAny(Token.TokenType... types) {
        for (Token.TokenType type : types) {
            if (check(type)) { advance(); return true; }
        }
        return false;
    }
    /**
     * The consumed token is returned, so callers can take a node's position from it.
     */
    private Token expect(Token.TokenType type, String msg) {
        if (check(type)) return advance();
        throw newError(msg);
    }
    /**
     * The error is positioned at the current, unconsumed token. It is returned rather than thrown
     * so callers can write throw newError(...).
     */
    private ParseException newError(String msg) {
        Token t = peek();
        return new ParseException(msg, t.getLine(), t.getColumn());
    }

    /**
     * This unchecked exception unwinds the whole recursive descent. It is caught in
     * parseExpression, in parseTranslationUnit and around macro bodies in parseDefine.
     */
    private static class ParseException extends RuntimeException {
        final int line, column;
        ParseException(String m, int l, int c) { super(m); line = l; column = c; }
    }

    /**
     * Returns the internal list itself, which later parse calls on this instance keep extending.
     */
    public List<ParseError> getErrors() { return errors; }
    public boolean hasErrors() { return !errors.isEmpty(); }

    /**
     * An immutable record of one syntax error, holding its message, its line and its column.
     */
    public static class ParseError {
        private final String message;
        private final int line;
        private final int column;
        public ParseError(String message, int line, int column) { this.message = message; this.line = line; this.column = column; }
        public String getMessage() { return message; }
        public int getLine() { return line; }
        public int getColumn() { return column; }
        @Override public String toString() { return String.format("Error at line %d, column %d: %s", line, column, message); }
    }
}
