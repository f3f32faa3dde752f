// Stand-in for the engine class XPathParser: only what this project calls.
package net.sf.saxon.expr.parser;

import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.List;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

public class XPathParser {

    public static class ParserExtension {

        protected Expression parseExtendedExprSingle(XPathParser p) throws XPathException {
            return null;
        }

        public Expression lookupStar(Expression lhs, SequenceType resultType, boolean previousTokenWasQuestionMark) {
            return null;
        }

        public void parseRevalidationDeclaration(XQueryParser p) throws XPathException {
            p.grumble("A revalidation declaration requires XQuery Update", "XUST0026");
        }

        public void parseUpdatingFunctionDeclaration(XQueryParser p) throws XPathException {
            p.grumble("An updating function requires XQuery Update", "XUST0001");
        }

        public void processSchemaImports(QueryModule module, List<XQueryParser.Import> schemaImports) throws XPathException {
            throw new XPathException("Import schema requires a schema-aware processor", "XQST0009");
        }

        public Expression parseDeepUpdateExpression(XQueryParser p) throws XPathException {
            p.grumble("Deep update of maps and arrays is not available");
            return null;
        }
    }

    protected StaticContext env;
    protected Tokenizer t = new Tokenizer();
    protected IntPredicate charChecker;
    private QNameParser qNameParser;
    private ParserExtension parserExtension = new ParserExtension();

    public XPathParser(StaticContext env) {
        this.env = env;
    }

    public void setParserExtension(ParserExtension extension) {
        parserExtension = extension;
    }

    public StaticContext getStaticContext() {
        return env;
    }

    public Tokenizer getTokenizer() {
        return t;
    }

    public void setQNameParser(QNameParser parser) {
        qNameParser = parser;
    }

    public String currentTokenDisplay() {
        return t.currentToken.toString();
    }

    public Location makeLocation() {
        return makeLocation(t.currentTokenStartOffset);
    }

    public void setLocation(Expression exp) {
        exp.setLocation(makeLocation());
    }

    protected Expression parseRelativePath() throws XPathException {
        throw new XPathException("Parsing is done by the host engine");
    }

    public NodeTest parseNodeTest(short nodeType) throws XPathException {
        throw new XPathException("Parsing is done by the host engine");
    }

    public boolean isAllowXPath40Syntax() {
        return false;
    }

    public void grumble(String message) throws XPathException {
        grumble(message, "XPST0003");
    }

    public void grumble(String message, String errorCode) throws XPathException {
        throw new XPathException(message, errorCode);
    }

    /**
     * Gives null here, so makeLocation() and setLocation(Expression) leave expressions without a
     * real location. The engine builds one from the offset.
     */
    public Location makeLocation(int offset) {
        return null;
    }

    /**
     * Does nothing here, and the keyword tests below always answer false. The engine advances and
     * inspects the tokenizer.
     */
    public void nextToken() throws XPathException {
    }

    public void readToken(Token token) throws XPathException {
        if (t.currentToken != token) {
            grumble("Unexpected token");
        }
    }

    public boolean isKeyword(String keyword) {
        return false;
    }

    public boolean isKeywordPair(String first, String second) {
        return false;
    }

    public boolean tryKeyword(String keyword) throws XPathException {
        return false;
    }

    /**
     * readKeyword and readName always fail in this stub, even when the expected keyword or name is
     * present.
     */
    public void readKeyword(String keyword) throws XPathException {
        grumble("Expected '" + keyword + "'");
    }

    public String readName() throws XPathException {
        grumble("Expected a name");
        return null;
    }

    /**
     * Keeps the lexical name whole, with an empty prefix and the default namespace. The engine
     * splits off any prefix and resolves it.
     */
    public StructuredQName makeStructuredQName(String lexicalName, NamespaceUri defaultUri) throws XPathException {
        return new StructuredQName("", defaultUri, lexicalName);
    }

    public Expression parseExprSingle() throws XPathException {
        throw new XPathException("Parsing is done by the host engine");
    }

    public Expression makeTracer(Expression exp, StructuredQName qName) {
        return exp;
    }

    public void setLocation(Expression exp, int offset) {
    }

    public void declareRangeVariable(LocalBinding declaration) throws XPathException {
    }

    public void undeclareRangeVariable() {
    }

    private int catchDepth;
    private CodeInjector codeInjector;

    public void setCatchDepth(int depth) {
        catchDepth = depth;
    }

    public void setCodeInjector(CodeInjector injector) {
        codeInjector = injector;
    }

    public Expression parse(String expression, int start, Predicate<Tokenizer> terminator, StaticContext env)
            throws XPathException {
        throw new XPathException("Parsing is done by the host engine");
    }

    public SequenceType parseSequenceType(String input, StaticContext env) throws XPathException {
        throw new XPathException("Parsing is done by the host engine");
    }

    public interface Accelerator {
        Expression parse(Tokenizer tokenizer, StaticContext env, String expression, int start, Predicate<Tokenizer> finished);
    }

    private Accelerator accelerator;

    public void setAccelerator(Accelerator accelerator) {
        this.accelerator = accelerator;
    }
}
