// Stand-in for the engine class Token: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.value.NumericValue;

/**
 * Tokens here are objects compared by identity and printed by their text. In the engine, Token
 * defines the token kinds as int constants.
 */
public class Token {

    private final String text;

    protected Token(String text) {
        this.text = text;
    }

    public static final Token DOLLAR = new Token("$");
    public static final Token COMMA = new Token(",");
    public static final Token COLON_EQUALS = new Token(":=");
    public static final Token EOF = new Token("<end of input>");
    public static final Token AT = new Token("@");
    public static final Token COLON_COLON = new Token("::");
    public static final Token DOT = new Token(".");
    public static final Token SLASH = new Token("/");
    public static final Token SLASH_SLASH = new Token("//");
    public static final Token STAR = new Token("*");
    public static final Token VBAR = new Token("|");
    public static final Token LPAREN = new Token("(");
    public static final Token RPAREN = new Token(")");
    public static final Token LSQB = new Token("[");
    public static final Token RSQB = new Token("]");
    public static final Token LCURLY = new Token("{");
    public static final Token RCURLY = new Token("}");
    public static final Token QMARK = new Token("?");
    public static final Token EQUALS = new Token("=");
    public static final Token NE = new Token("!=");
    public static final Token PLUS = new Token("+");
    public static final Token DOT_DOT = new Token("..");

    public static class NameToken extends Token {

        private final String value;

        public NameToken(String value) {
            super(value);
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class NumericLiteral extends Token {

        private final NumericValue value;

        public NumericLiteral(String text, NumericValue value, int radix) {
            super(text);
            this.value = value;
        }

        public NumericValue getValue() {
            return value;
        }
    }

    public static class StringLiteral extends Token {

        private final String value;

        public StringLiteral(String value) {
            super(value);
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Wildcard extends Token {

        public Wildcard(String text) {
            super(text);
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
