// Stand-in for the engine class Token: only what this project calls.
package net.sf.saxon.expr.parser;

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
