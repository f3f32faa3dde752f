/*
 * Parses the restricted XPath of an XML Schema selector or field and turns it into a streamable
 * pattern. parseSelector tokenizes the string, then descends through parseUnionExpression,
 * parseRelativePath and parseStepExpression to build a tree of union, slash and axis expressions.
 * It then simplifies and type-checks that tree and hands it to StreamingPatternMaker. The
 * isFieldSubset flag, set at the start of each parseSelector call, decides whether steps may use
 * the attribute axis. The type-checked expression is kept so getOptimizedExpression can return it
 * after a parse.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.stream.StreamingPatternMaker;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.parser.Optionality;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.AnyGNodeType;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.type.gnode.NodeKindType;

/**
 * This subclass of XPathParser is customized to parse XPath expressions appearing in a
 * selector or field, as defined in the XML Schema 1.1 specification. These are both simple
 * subsets of the XPath language.
 */
public class SelectionParser extends XPathParser {

    /**
     * Copied from the isField argument of parseSelector; the step parser checks it to allow the
     * attribute axis only in a field XPath.
     */
    boolean isFieldSubset;
    /**
     * The expression after simplify and typeCheck, before pattern conversion; null until
     * parseSelector has completed that far.
     */
    Expression optimizedExpression;

    public SelectionParser(StaticContext env) {
        super(env);
    }

    /**
     * Parse the XPath of a selector or field, and turn it into a streamable pattern.
     *
     * @param expression The XPath expression to be parsed
     * @param env        The StaticContext
     * @param isField    true if this is the XPath for a field, false if it is an XPath for a selector
     * @return a Pattern identifying the nodes selected by the XPath
     * @throws net.sf.saxon.trans.XPathException if the XPath expression is not valid
     */

    public Pattern parseSelector(String expression, StaticContext env, boolean isField) throws XPathException {
        Configuration config = env.getConfiguration();
        // Replaces the static context given to the constructor with the one for this call, so
        // namespace prefixes resolve against this env.
        this.env = env;
        charChecker = config.getValidCharacterChecker();
        isFieldSubset = isField;
        t = new Tokenizer();
        t.languageLevel = 20;
        QNameParser qp = new QNameParser(env.getNamespaceResolver());
        setQNameParser(qp);
        try {
            // A tokenizer failure is passed on through grumble with the tokenizer's own message.
            t.tokenize(expression, 0, -1);
        } catch (XPathException err) {
            grumble(err.getMessage());
        }

        Expression exp = parseUnionExpression();

        // Leftover tokens mean text the subset grammar does not accept; for "a/b[1]" parsing stops
        // at "[" and that token is reported here.
        if (t.currentToken != Token.EOF) {
            grumble("Unexpected token " + currentTokenDisplay() + " beyond end of expression");
        }
        exp.setLocation(makeLocation());
        exp.setRetainedStaticContext(env.makeRetainedStaticContext());
        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // The context item is typed as an optional node of any kind, matching the element that the
        // selector or field is evaluated against.
        exp = exp.simplify().typeCheck(visitor, config.makeContextItemStaticInfo(AnyXNodeType.getInstance(), Optionality.OPTIONAL));
        this.optimizedExpression = exp;
        List<String> reasonsForFailure = new ArrayList<String>();
        // Failure reasons are collected rather than thrown; only the first one is reported, and
        // the pattern is discarded when any exist.
        Pattern pattern = StreamingPatternMaker.makeStreamingPattern(exp, config, reasonsForFailure);
        if (!reasonsForFailure.isEmpty()) {
            throw new XPathException(reasonsForFailure.get(0));
        }
        return pattern;
    }

    /**
     * UnionExpr ::= PathExpr ("|" PathExpr)* (we've not implemented "union" as an alias)
     */

    protected Expression parseUnionExpression() throws XPathException {
        Expression exp = parseRelativePath();
        // Unions associate to the left: "a|b|c" becomes ((a|b)|c).
        while (t.currentToken == Token.VBAR) {
            nextToken();
            exp = new VennExpression(exp, OperatorSymbol.UNION, parseRelativePath());
            setLocation(exp);
        }
        return exp;
    }

    /**
     * RelativePathExpr ::= StepExpr (("/" | "//") StepExpr)*
     */

    @Override
    protected Expression parseRelativePath() throws XPathException {
        boolean first = true;
        Expression exp = parseStepExpression();
        // The first flag limits "//" to the first operator, directly after "."; ".//a/b" is
        // accepted, while "a//b" and "./a//b" are rejected.
        while (t.currentToken == Token.SLASH || t.currentToken == Token.SLASH_SLASH) {
            if (t.currentToken == Token.SLASH_SLASH) {
                if (!first || !(exp instanceof ContextItemExpression)) {
                    grumble("The // operator can be used only at the start of the path, preceded by '.'");
                }
            }
            first = false;
            Token op = t.currentToken;
            nextToken();
            Expression next = parseStepExpression();
            if (op == Token.SLASH) {
                exp = new SlashExpression(exp, next);

            } else {
                // "//" means "/descendant-or-self::node()/"
                Expression ae = new AxisExpression(AxisInfo.DESCENDANT_OR_SELF, null);
                setLocation(ae);
                SlashExpression se = new SlashExpression(ae, next);
                setLocation(se);
                if (exp instanceof ContextItemExpression) {
                    // this turns ".//value" into "descendant-or-self::node()/value"
                    exp = se;
                } else {
                    exp = new SlashExpression(exp, se);
                }
            }
            setLocation(exp);
        }
        return exp;
    }


    protected Expression parseStepExpression() throws XPathException {
        // A bare "." becomes the context item, which a following "//" absorbs as shown below.
        if (t.currentToken == Token.DOT) {
            nextToken();
            Expression cie = new ContextItemExpression();
            setLocation(cie);
            return cie;
        }
        // Name tokens and wildcards take the default branch below; here only "*", "@" and an
        // explicit "axis::" form are accepted.
        if (!(t.currentToken instanceof Token.NameToken) && !(t.currentToken instanceof Token.Wildcard)) {
            // A bare "*" selects child elements of any name.
            if (t.currentToken == Token.STAR) {
                nextToken();
                Expression ae = new AxisExpression(AxisInfo.CHILD, NodeKindType.ELEMENT);
                setLocation(ae);
                return ae;
            }
            // The "@" abbreviation is allowed only in a field; "@*" selects any attribute,
            // otherwise a name test of attribute kind follows.
            if (t.currentToken == Token.AT) {
                if (!isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                nextToken();

                if (t.currentToken == Token.STAR) {
                    nextToken();
                    Expression ae = new AxisExpression(AxisInfo.ATTRIBUTE, AnyGNodeType.getInstance());
                    setLocation(ae);
                    return ae;
                } else {
                    NodeTest test = parseNodeTest(Type.ATTRIBUTE);
                    Expression ae = new AxisExpression(AxisInfo.ATTRIBUTE, test);
                    setLocation(ae);
                    return ae;
                }
            }
            // An "axis::" prefix whose axis word was not read as a name token is handled here,
            // with the same child-only rule for selectors.
            if (t.peekAhead() == Token.COLON_COLON) {
                // handle expression of form
                //
                //     axis::name
                int axis = AxisInfo.getAxisNumber(t.currentName());
                if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE) {
                    grumble("Only the child and attribute axes are permitted");
                }
                if (axis == AxisInfo.ATTRIBUTE && !isFieldSubset) {
                    grumble("The attribute axis cannot be used in a selector XPath");
                }
                // The principal node type of the axis gives the kind for "axis::*" and for the
                // name test: element for child, attribute for attribute.
                short principalNodeType = AxisInfo.principalNodeType[axis];
                nextToken();

                if (t.currentToken == Token.STAR) {
                    nextToken();
                    Expression ae = new AxisExpression(axis, NodeKindType.of(principalNodeType));
                    setLocation(ae);
                    return ae;
                } else {
                    NodeTest test = parseNodeTest(principalNodeType);
                    Expression ae = new AxisExpression(axis, test);
                    setLocation(ae);
                    return ae;
                }
            }
            grumble("Unexpected token " + t.currentToken);
            return null;
        } else {
            // we have child::name, the default option
            int axis = AxisInfo.CHILD;
            // A name followed by "::" is an axis name, not an element name; a field accepts child
            // or attribute, a selector only child, and both the axis name and "::" are consumed
            // before the node test.
            if (t.currentToken instanceof Token.NameToken &&
                    t.peekAhead() == Token.COLON_COLON) {
                axis = AxisInfo.getAxisNumber(((Token.NameToken) t.currentToken).getValue());
                if (isFieldSubset) {
                    if (axis != AxisInfo.CHILD && axis != AxisInfo.ATTRIBUTE) {
                        grumble("The only axes allowed in the xs:field XPath are the child and attribute axes");
                    }
                } else if (axis != AxisInfo.CHILD) {
                    grumble("The only axis allowed in the xs:selector XPath is the child axis");
                }
                nextToken();
                readToken(Token.COLON_COLON);
            }
            // The node test kind follows the axis: element for child, attribute otherwise;
            // "attribute::id" yields an attribute test for id.
            Expression ae = new AxisExpression(axis, parseNodeTest(axis == AxisInfo.CHILD ? Type.ELEMENT : Type.ATTRIBUTE));
            setLocation(ae);
            return ae;
        }
    }

    /**
     * Returns the expression from the most recent parseSelector call, or null if none has reached
     * the type-check step.
     */
    public Expression getOptimizedExpression() {
        return optimizedExpression;
    }
}
