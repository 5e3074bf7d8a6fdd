/*
 * Tokenizes short sources and checks token kinds, stored values and 1-based line and column
 * positions, along with the errors the lexer collects while it keeps going. lex fails the test on
 * any reported error, and types reduces its tokens to their kinds. The error test builds lexers
 * directly so that their errors can be read.
 */
package com.zalronix.bsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalronix.bsl.ast.Lexer;
import com.zalronix.bsl.ast.Token;
import com.zalronix.bsl.ast.Token.TokenType;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The lexer's token kinds, values and positions, and the errors it reports. */
class LexerTest {

    private static List<Token> lex(String src) {
        Lexer lexer = new Lexer(src);
        List<Token> tokens = lexer.tokenize();
        assertFalse(lexer.hasErrors(), () -> "unexpected errors: " + lexer.getErrors());
        return tokens;
    }

    private static List<TokenType> types(String src) {
        return lex(src).stream().map(Token::getType).collect(Collectors.toList());
    }

    @Test
    void keywordsIdentifiersAndEofWithPositions() {
        List<Token> t = lex("int x;\n  if (true) return NULL;");
        assertEquals(List.of(TokenType.KW_INT, TokenType.IDENTIFIER, TokenType.SEMICOLON,
                TokenType.KW_IF, TokenType.LPAREN, TokenType.KW_TRUE, TokenType.RPAREN,
                TokenType.KW_RETURN, TokenType.KW_NULL, TokenType.SEMICOLON, TokenType.EOF),
                t.stream().map(Token::getType).collect(Collectors.toList()));
        assertEquals("x", t.get(1).getValue());
        assertEquals(1, t.get(1).getLine());
        // x follows "int " and so starts at column 5; columns restart at 1 on each new line.
        assertEquals(5, t.get(1).getColumn());
        assertEquals(2, t.get(3).getLine());
        assertEquals(3, t.get(3).getColumn());
        assertEquals(TokenType.EOF, t.get(t.size() - 1).getType());
    }

    @Test
    void numbersInEveryForm() {
        List<Token> t = lex("42 0x1F 0b101 3.25 .5 1e3 2.5E-2");
        assertEquals(List.of(TokenType.INTEGER_LITERAL, TokenType.INTEGER_LITERAL, TokenType.INTEGER_LITERAL,
                TokenType.DOUBLE_LITERAL, TokenType.DOUBLE_LITERAL, TokenType.DOUBLE_LITERAL,
                TokenType.DOUBLE_LITERAL, TokenType.EOF),
                t.stream().map(Token::getType).collect(Collectors.toList()));
        // Hex and binary literals keep their text as written, prefixes included.
        assertEquals("0x1F", t.get(1).getValue());
        assertEquals("0b101", t.get(2).getValue());
        assertEquals("2.5E-2", t.get(6).getValue());
    }

    @Test
    void stringsAndCharsLoseQuotesAndResolveEscapes() {
        List<Token> t = lex("\"a\\tb \\\"q\\\"\" 'x' '\\n'");
        assertEquals(TokenType.STRING_LITERAL, t.get(0).getType());
        // Quotes are dropped and escape sequences become the characters they denote.
        assertEquals("a\tb \"q\"", t.get(0).getValue());
        assertEquals(TokenType.CHAR_LITERAL, t.get(1).getType());
        assertEquals("x", t.get(1).getValue());
        assertEquals("\n", t.get(2).getValue());
    }

    @Test
    void colourAndDateLiteralsKeepTheTextBetweenTheQuotes() {
        List<Token> t = lex("color c = C'255,0,0'; datetime d = D'2024.01.02 10:00';");
        // Index 3 is the colour literal after color, c and =; index 8 is the date literal after
        // datetime, d and =.
        assertEquals(TokenType.COLOR_LITERAL, t.get(3).getType());
        assertEquals("255,0,0", t.get(3).getValue());
        assertEquals(TokenType.DATETIME_LITERAL, t.get(8).getType());
        assertEquals("2024.01.02 10:00", t.get(8).getValue());
    }

    @Test
    void preprocessorDirectivesAndIncludePaths() {
        List<Token> t = lex("#property strict\n#define MAX(a,b) a\n#include <Trade\\Trade.mqh>\n#include \"lib.bsh\"");
        assertEquals(TokenType.PP_PROPERTY, t.get(0).getType());
        assertEquals(TokenType.PP_DEFINE, t.get(2).getType());
        // How many tokens the property and define lines yield is not fixed by this test, so the
        // first include is found by scanning.
        int inc = 0;
        while (t.get(inc).getType() != TokenType.PP_INCLUDE) inc++;
        assertEquals(TokenType.OP_LESS, t.get(inc + 1).getType());
        // The backslash in the angle-bracket path is kept as a plain character.
        assertEquals("Trade\\Trade.mqh", t.get(inc + 2).getValue());
        assertEquals(TokenType.OP_GREATER, t.get(inc + 3).getType());
        assertEquals(TokenType.PP_INCLUDE, t.get(inc + 4).getType());
        assertEquals("lib.bsh", t.get(inc + 5).getValue());
    }

    @Test
    void macroParenthesisAdjacencyIsVisibleInColumns() {
        List<Token> fn = lex("#define SQ(x) x");
        // Whitespace leaves no token, so only columns tell them apart: with SQ at column 9, a
        // touching '(' is at 11, and after a space it is at 12.
        assertEquals(fn.get(1).getColumn() + 2, fn.get(2).getColumn());
        List<Token> obj = lex("#define SQ (x)");
        assertEquals(obj.get(1).getColumn() + 3, obj.get(2).getColumn());
    }

    @Test
    void operatorsTakeTheLongestMatch() {
        // <<= is one token, while >> > and +++ split into >> then > and ++ then +.
        assertEquals(List.of(TokenType.IDENTIFIER, TokenType.OP_LSHIFT_ASSIGN, TokenType.INTEGER_LITERAL,
                TokenType.OP_RIGHT_SHIFT, TokenType.OP_GREATER, TokenType.OP_INCREMENT, TokenType.OP_PLUS,
                TokenType.OP_NOT_EQUAL, TokenType.OP_LOGICAL_AND, TokenType.OP_BITWISE_AND,
                TokenType.OP_POINTER, TokenType.OP_SCOPE, TokenType.OP_TERNARY_C, TokenType.OP_MEMBER,
                TokenType.EOF),
                types("a <<= 1 >> > +++ != && & -> :: : ."));
    }

    @Test
    void commentsAndWhitespaceAreDropped() {
        List<Token> t = lex("a // line\n/* block\n spans */ b");
        // Only a, b and EOF remain.
        assertEquals(3, t.size());
        assertEquals("b", t.get(1).getValue());
        assertEquals(3, t.get(1).getLine());
        assertEquals(11, t.get(1).getColumn());
    }

    @Test
    void errorsCarryTheirPosition() {
        Lexer unterminated = new Lexer("int a;\n  string s = \"open");
        unterminated.tokenize();
        assertTrue(unterminated.hasErrors());
        assertEquals(2, unterminated.getErrors().get(0).getLine());
        // The error is placed at the opening quote, column 14.
        assertEquals(14, unterminated.getErrors().get(0).getColumn());

        Lexer stray = new Lexer("x = 1 @ 2;");
        List<Token> t = stray.tokenize();
        // Lexing goes on past the stray @ at column 7, which becomes an UNKNOWN token at index 3
        // after x, = and 1.
        assertEquals(1, stray.getErrors().size());
        assertEquals(7, stray.getErrors().get(0).getColumn());
        assertEquals(TokenType.UNKNOWN, t.get(3).getType());

        Lexer comment = new Lexer("a /* never closed");
        comment.tokenize();
        // The error points at the / that opens the comment.
        assertEquals(3, comment.getErrors().get(0).getColumn());
    }
}
