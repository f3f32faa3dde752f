// Stand-in for the engine class Tokenizer: only what this project calls.
package net.sf.saxon.expr.parser;

import java.util.function.Predicate;

import net.sf.saxon.trans.XPathException;

public final class Tokenizer {

    public Token currentToken = Token.EOF;
    public int languageLevel;
    public int currentTokenStartOffset;

    public static final Predicate<Tokenizer> END_OF_INPUT = t -> t.currentToken == Token.EOF;

    /**
     * In this stub tokenize and next always throw, and peekAhead always gives EOF. The engine's
     * Tokenizer scans the input.
     */
    public void tokenize(String input, int start, int end) throws XPathException {
        throw new XPathException("XPath expressions are tokenized by the host engine");
    }

    public Token peekAhead() {
        return Token.EOF;
    }

    public String currentName() {
        return currentToken instanceof Token.NameToken ? ((Token.NameToken) currentToken).getValue() : currentToken.toString();
    }

    private Predicate<Tokenizer> finishCondition = END_OF_INPUT;

    public void setFinishCondition(Predicate<Tokenizer> condition) {
        finishCondition = condition;
    }

    public void next() throws XPathException {
        throw new XPathException("XPath expressions are tokenized by the host engine");
    }
}
