/*
 * Recognizes a handful of short XPath expressions by the shape of their token sequence and builds
 * the Saxon expression tree for them directly, returning null so that the regular parser handles
 * anything else. The static initializer fills a map from a shape key to a builder lambda. parse
 * tokenizes the input, turns the tokens into a key with the same encoding, and runs the matching
 * builder. Name, number and string tokens are each reduced to a single letter in the key, so one
 * entry covers every name or literal of that kind, and builders read the actual values back from
 * the token list by position. Any builder may decline by returning null, and an XPathException
 * raised while tokenizing, resolving names or binding also ends in null.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LookupExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.QNameParser;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.MultipleNodeKindTest;
import net.sf.saxon.pattern.nodetest.NodeTest;
import net.sf.saxon.pattern.nodetest.NodeTestStar;
import net.sf.saxon.s9api.UnprefixedElementMatchingPolicy;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.gnode.AnyGNodeType;
import net.sf.saxon.type.gnode.NamedXNodeType;
import net.sf.saxon.type.gnode.NodeKindType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * This class provides a fast implementation for a small number of common, short XPath expressions.
 * The token sequence of the expression is matched against a fixed set of patterns; if no pattern
 * matches, null is returned and the expression is left to the normal parser.
 */

public class QuickXPathParser implements XPathParser.Accelerator {

    /**
     * key() reduces each of these to the letter for its class, N, 0 or S, so a pattern built with
     * them matches any name, numeric literal or string literal in that position; the text and
     * value given here are never read by the builders.
     */
    public static final Token NOMINAL_NAME = (new Token.NameToken("N"));
    public static final Token NOMINAL_NUMBER = (new Token.NumericLiteral("0", Int64Value.ZERO, 10));
    public static final Token NOMINAL_STRING = (new Token.StringLiteral("S"));

    /**
     * Builds the expression for one pattern from the matched tokens, which it reads by position.
     * Returning null declines the expression, so parse returns null; a thrown XPathException is
     * caught by parse with the same effect.
     */
    @FunctionalInterface
    private interface ExpressionMaker {
        Expression make(List<Token> tokens, StaticContext env) throws XPathException;
    }

    /**
     * Keyed by the output of key(Token...) and filled only in the static initializer, while parse
     * looks entries up with key(List), so a pattern matches only as long as both overloads encode
     * tokens identically.
     */
    private static final Map<String, ExpressionMaker> patterns = new HashMap<>();

    static  {
        // "()" becomes the empty-sequence literal and "[]" an empty array literal, with no further
        // checks.
        patterns.put(key(Token.LPAREN, Token.RPAREN), (tokens, env) -> Literal.makeLiteral(EmptySequence.INSTANCE));
        patterns.put(key(Token.LSQB, Token.RSQB), (tokens, env) -> Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY));
        // A lone "." is the context item, ".." the parent on any node kind, "*" every child
        // element and "/" the root.
        patterns.put(key(Token.DOT), (tokens, env) -> new ContextItemExpression());
        patterns.put(key(Token.DOT_DOT), (tokens, env) -> new AxisExpression(AxisInfo.PARENT, AnyGNodeType.getInstance()));
        patterns.put(key(Token.STAR), (tokens, env) -> new AxisExpression(AxisInfo.CHILD, new NodeTestStar(Type.ELEMENT)));
        // String and numeric literals take their value from the single token; a NaN number makes
        // toNumericLiteral return null, so the normal parser takes it.
        patterns.put(key(NOMINAL_STRING), (tokens, env) -> StringLiteral.makeLiteral(StringValue.makeStringValue(((Token.StringLiteral) tokens.get(0)).getValue())));
        patterns.put(key(NOMINAL_NUMBER), (tokens, env) -> toNumericLiteral(((Token.NumericLiteral) tokens.get(0)).getValue()));
        patterns.put(key(Token.SLASH), (tokens, env) -> new RootExpression());

        // kind tests such as node() or text(); any other name is a call on a zero-argument function
        patterns.put(key(NOMINAL_NAME, Token.LPAREN, Token.RPAREN), (tokens, env) -> {
            String s = ((Token.NameToken) tokens.get(0)).getValue();
            NodeTest nodeTest = null;
            // Each of the five kind-test names sets a node test that becomes a child-axis step at
            // the end of the lambda, e.g. "text()" selects child text nodes and "node()" uses
            // CHILD_NODE.
            switch (s) {
                case "node":
                    nodeTest = MultipleNodeKindTest.CHILD_NODE;
                    break;
                case "element":
                    nodeTest = NodeKindType.ELEMENT;
                    break;
                case "text":
                    nodeTest = NodeKindType.TEXT;
                    break;
                case "comment":
                    nodeTest = NodeKindType.COMMENT;
                    break;
                case "processing-instruction":
                    nodeTest = NodeKindType.PROCESSING_INSTRUCTION;
                    break;
                // For host language version 40 or later and an unprefixed NCName, a zero-arity
                // function in no namespace is tried first: "foo()" binds to a no-namespace foo if
                // the library holds one. Otherwise, and always for a name that is not an NCName,
                // the name is resolved against the default function namespace.
                default:
                    String name = ((Token.NameToken) tokens.get(0)).getValue();
                    StructuredQName fName;
                    List<String> reasonWhyNotInlineable = new ArrayList<>();
                    if (NameChecker.isValidNCName(name) && env.getPackageData().getHostLanguageVersion()>=40) {
                        StructuredQName qName0 = new StructuredQName("", NamespaceUri.NULL, name);
                        FunctionItem fiXSLT = env.getFunctionLibrary().getFunctionItem(new SymbolicName.F(qName0, 0), env);
                        if (fiXSLT != null) {
                            fName = qName0;
                        } else {
                            fName = verifyFunctionQName(name, env);
                        }
                    } else {
                        fName = verifyFunctionQName(name, env);
                    }
                    // A disabled function makes the builder decline, leaving the expression to the
                    // normal parser.
                    if (env.getConfiguration().isDisabledFunction(fName)) {
                        return null;
                    }
                    // The result of bind is returned as it stands; parse checks it for null before
                    // setting its location.
                    return env.getFunctionLibrary().bind(new SymbolicName.F(fName, 0), new Expression[0], null, env, reasonWhyNotInlineable);
            }
            // Reached only for the five kind-test names, where nodeTest has been set.
            return new AxisExpression(AxisInfo.CHILD, nodeTest);
        });

        // "$name": the QName is resolved with no default namespace, so an unprefixed variable name
        // is in no namespace, and the static context supplies the binding.
        patterns.put(key(Token.DOLLAR, NOMINAL_NAME), (tokens, env) -> {
            StructuredQName varName = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            return env.bindVariable(varName);
        });

        // "@name": attribute names are resolved with the null namespace as default, so "@id"
        // selects the no-namespace attribute id on the attribute axis.
        patterns.put(key(Token.AT, NOMINAL_NAME), (tokens, env) -> {
            StructuredQName att = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            return new AxisExpression(
                    AxisInfo.ATTRIBUTE, NamedXNodeType.make(Type.ATTRIBUTE, att.getNamespaceUri(), att.getLocalPart(), env.getConfiguration()));
        });

        // "@*" matches every attribute by node kind alone, with no name test.
        patterns.put(key(Token.AT, Token.STAR), (tokens, env) ->
                new AxisExpression(AxisInfo.ATTRIBUTE, NodeKindType.ATTRIBUTE));
        
        // A bare name is a child element step, e.g. "para" becomes child::para with para resolved
        // against the default element namespace. This path only resolves names that way, so under
        // any other unprefixed element matching policy the builder declines.
        patterns.put(key(NOMINAL_NAME), (tokens, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName elem = verifyElementQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            return new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, elem.getNamespaceUri(), elem.getLocalPart(), env.getConfiguration()));
        });

        // "array {}" becomes an empty array literal; "map {}" and any other name before empty
        // braces decline.
        patterns.put(key(NOMINAL_NAME, Token.LCURLY, Token.RCURLY), (tokens, env) -> {
            String s = ((Token.NameToken) tokens.get(0)).getValue();
            if (s.equals("map")) {
                return null;
            } else if (s.equals("array")) {
                return Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY);
            }
            return null;
        });

        patterns.put(key(Token.LSQB, Token.RSQB), (tokens, env) -> Literal.makeLiteral(SimpleArrayItem.EMPTY_ARRAY));

        // "f(.)": a one-argument call with the context item as its argument, bound under arity 1.
        // The argument gets the containing location itself because parse sets the location only on
        // the returned top-level expression.
        patterns.put(key(NOMINAL_NAME, Token.LPAREN, Token.DOT, Token.RPAREN), (tokens, env) -> {
            StructuredQName fName = verifyFunctionQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            if (env.getConfiguration().isDisabledFunction(fName)) {
                return null;
            }
            List<String> reasonWhyNotInlineable = new ArrayList<>();
            Expression arg = new ContextItemExpression();
            arg.setLocation(env.getContainingLocation());
            return env.getFunctionLibrary().bind(new SymbolicName.F(fName, 1),
                                                 new Expression[]{arg}, null, env, reasonWhyNotInlineable);
        });

        // "f(name)": unlike the other call patterns this one checks the element matching policy,
        // because its argument is a child element step whose name is resolved against the default
        // element namespace. The function name and its disabled state are checked before the
        // element name is resolved.
        patterns.put(key(NOMINAL_NAME, Token.LPAREN, NOMINAL_NAME, Token.RPAREN), (tokens, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName fName = verifyFunctionQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            if (env.getConfiguration().isDisabledFunction(fName)) {
                return null;
            }
            StructuredQName elem = verifyElementQName(((Token.NameToken) tokens.get(2)).getValue(), env);
            List<String> reasonWhyNotInlineable = new ArrayList<>();
            Expression arg = new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, elem.getNamespaceUri(), elem.getLocalPart(), env.getConfiguration()));
            arg.setLocation(env.getContainingLocation());
            return env.getFunctionLibrary().bind(new SymbolicName.F(fName, 1),
                    new Expression[]{arg}, null, env, reasonWhyNotInlineable);
        });

        // "f($v)": the variable is bound before the function name is resolved, so when the
        // function is disabled the bound argument is dropped and the builder declines.
        patterns.put(key(NOMINAL_NAME, Token.LPAREN, Token.DOLLAR, NOMINAL_NAME, Token.RPAREN), (tokens, env) -> {
            StructuredQName elem = verifyQName(((Token.NameToken) tokens.get(3)).getValue(), env);
            Expression arg = env.bindVariable(elem);
            arg.setLocation(env.getContainingLocation());
            StructuredQName fName = verifyFunctionQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            if (env.getConfiguration().isDisabledFunction(fName)) {
                return null;
            }
            List<String> reasonWhyNotInlineable = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(fName, 1),
                    new Expression[]{arg}, null, env, reasonWhyNotInlineable);
        });

        // "f(@a)": the argument is an attribute step whose name, when unprefixed, is in no
        // namespace.
        patterns.put(key(NOMINAL_NAME, Token.LPAREN, Token.AT, NOMINAL_NAME, Token.RPAREN), (tokens, env) -> {
            StructuredQName aName = verifyQName(((Token.NameToken) tokens.get(3)).getValue(), env);
            Expression arg = new AxisExpression(
                    AxisInfo.ATTRIBUTE, NamedXNodeType.make(Type.ATTRIBUTE, aName.getNamespaceUri(), aName.getLocalPart(), env.getConfiguration()));
            arg.setLocation(env.getContainingLocation());
            StructuredQName fName = verifyFunctionQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            if (env.getConfiguration().isDisabledFunction(fName)) {
                return null;
            }
            List<String> reasonWhyNotInlineable = new ArrayList<>();
            return env.getFunctionLibrary().bind(new SymbolicName.F(fName, 1),
                    new Expression[]{arg}, null, env, reasonWhyNotInlineable);
        });

        // "f('s')": the argument is a string literal built from the token value.
        patterns.put(key(NOMINAL_NAME, Token.LPAREN, NOMINAL_STRING, Token.RPAREN), (tokens, env) -> {
            Expression arg = StringLiteral.makeLiteral(StringValue.makeStringValue(((Token.StringLiteral) tokens.get(2)).getValue()));
            arg.setLocation(env.getContainingLocation());
            StructuredQName fName = verifyFunctionQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            List<String> reasonWhyNotInlineable = new ArrayList<>();
            if (env.getConfiguration().isDisabledFunction(fName)) {
                return null;
            }
            return env.getFunctionLibrary().bind(new SymbolicName.F(fName, 1),
                    new Expression[]{arg}, null, env, reasonWhyNotInlineable);
        });

        // "a/b": two child element steps joined by a SlashExpression, which evaluates the second
        // step for each node the first selects; both names use the default element namespace.
        patterns.put(key(NOMINAL_NAME, Token.SLASH, NOMINAL_NAME), (tokens, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName first = verifyElementQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            AxisExpression start = new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, first.getNamespaceUri(), first.getLocalPart(), env.getConfiguration()));
            start.setLocation(env.getContainingLocation());
            StructuredQName second = verifyElementQName(((Token.NameToken) tokens.get(2)).getValue(), env);
            AxisExpression step = new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, second.getNamespaceUri(), second.getLocalPart(), env.getConfiguration()));
            step.setLocation(env.getContainingLocation());
            return new SlashExpression(start, step);
        });

        // "a|b": the union of two child element steps, built as a VennExpression with the UNION
        // operator.
        patterns.put(key(NOMINAL_NAME, Token.VBAR, NOMINAL_NAME), (tokens, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName first = verifyElementQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            AxisExpression one = new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, first.getNamespaceUri(), first.getLocalPart(), env.getConfiguration()));
            one.setLocation(env.getContainingLocation());
            StructuredQName second = verifyElementQName(((Token.NameToken) tokens.get(2)).getValue(), env);
            AxisExpression two = new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, second.getNamespaceUri(), second.getLocalPart(), env.getConfiguration()));
            two.setLocation(env.getContainingLocation());
            return new VennExpression(one, OperatorSymbol.UNION, two);
        });

        // "a/@b": the element name uses the default element namespace, while the attribute name,
        // if unprefixed, is in no namespace.
        patterns.put(key(NOMINAL_NAME, Token.SLASH, Token.AT, NOMINAL_NAME), (tokens, env) -> {
            if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                return null;
            }
            StructuredQName first = verifyElementQName(((Token.NameToken) tokens.get(0)).getValue(), env);
            AxisExpression start = new AxisExpression(
                    AxisInfo.CHILD, NamedXNodeType.make(Type.ELEMENT, first.getNamespaceUri(), first.getLocalPart(), env.getConfiguration()));
            start.setLocation(env.getContainingLocation());
            StructuredQName second = verifyQName(((Token.NameToken) tokens.get(3)).getValue(), env);
            AxisExpression step = new AxisExpression(
                    AxisInfo.ATTRIBUTE, NamedXNodeType.make(Type.ATTRIBUTE, second.getNamespaceUri(), second.getLocalPart(), env.getConfiguration()));
            step.setLocation(env.getContainingLocation());
            return new SlashExpression(start, step);
        });

        // "$v/@a": a path that starts at the variable's value and takes the named attribute of
        // each node in it; no matching policy applies because no element name is involved.
        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.SLASH, Token.AT, NOMINAL_NAME), (tokens, env) -> {
            StructuredQName first = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            Expression start = env.bindVariable(first);
            start.setLocation(env.getContainingLocation());
            StructuredQName second = verifyQName(((Token.NameToken) tokens.get(4)).getValue(), env);
            AxisExpression step = new AxisExpression(
                    AxisInfo.ATTRIBUTE, NamedXNodeType.make(Type.ATTRIBUTE, second.getNamespaceUri(), second.getLocalPart(), env.getConfiguration()));
            step.setLocation(env.getContainingLocation());
            return new SlashExpression(start, step);
        });

        // "$v[n]": "$v[1]" becomes a first-item expression, while "$v[3]" becomes a
        // FilterExpression whose numeric-literal predicate selects by position.
        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.LSQB, NOMINAL_NUMBER, Token.RSQB), (tokens, env) -> {
            StructuredQName first = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            Expression start = env.bindVariable(first);
            start.setLocation(env.getContainingLocation());
            NumericValue nv = ((Token.NumericLiteral) (tokens.get(3))).getValue();
            if (nv.isWholeNumber() && nv.equals(Int64Value.PLUS_ONE)) {
                return FirstItemExpression.makeFirstItemExpression(start);
            } else {
                Expression subs = toNumericLiteral(nv);
                subs.setLocation(env.getContainingLocation());
                return new FilterExpression(start, subs);
            }
        });

        // "$v?key": a lookup whose key is the name as a string literal; when the name after "?" is
        // not a valid NCName the builder declines.
        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.QMARK, NOMINAL_NAME), (tokens, env) -> {
            StructuredQName first = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            Expression start = env.bindVariable(first);
            start.setLocation(env.getContainingLocation());
            boolean isValidNCName = NameChecker.isValidNCName(((Token.NameToken) tokens.get(3)).getValue());
            if (!isValidNCName) {
                return null;
            }
            Expression subs = new StringLiteral(((Token.NameToken) tokens.get(3)).getValue());
            return new LookupExpression(start, subs);
        });

        // Comparisons and addition of a variable with a literal

        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.EQUALS, NOMINAL_STRING), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null; // general comparison semantics differ in backwards compatible mode
            }
            // "$v = 'text'": the variable and the string literal are compared with
            // general-comparison semantics.
            StructuredQName first = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            Expression start1 = env.bindVariable(first);
            start1.setLocation(env.getContainingLocation());
            Expression start2 = new StringLiteral(((Token.StringLiteral) tokens.get(3)).getValue());
            start2.setLocation(env.getContainingLocation());
            return new GeneralComparison20(start1, OperatorSymbol.EQUALS, start2);
        });

        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.NE, NOMINAL_STRING), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null; // general comparison semantics differ in backwards compatible mode
            }
            // "$v != 'text'": the same construction as the equality case, with the NE operator.
            StructuredQName first = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            Expression start1 = env.bindVariable(first);
            start1.setLocation(env.getContainingLocation());
            Expression start2 = new StringLiteral(((Token.StringLiteral) tokens.get(3)).getValue());
            start2.setLocation(env.getContainingLocation());
            return new GeneralComparison20(start1, OperatorSymbol.NE, start2);
        });

        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.EQUALS, NOMINAL_NUMBER), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null; // general comparison semantics differ in backwards compatible mode
            }
            // "$v = n": the number becomes a numeric literal compared by general comparison.
            StructuredQName first = (verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env));
            Expression start1 = env.bindVariable(first);
            start1.setLocation(env.getContainingLocation());
            Expression start2 = toNumericLiteral(((Token.NumericLiteral) tokens.get(3)).getValue());
            start2.setLocation(env.getContainingLocation());
            return new GeneralComparison20(start1, OperatorSymbol.EQUALS, start2);
        });

        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.NE, NOMINAL_NUMBER), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null; // general comparison semantics differ in backwards compatible mode
            }
            // "$v != n": the same as the numeric equality case, with the NE operator.
            StructuredQName first = (verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env));
            Expression start1 = env.bindVariable(first);
            start1.setLocation(env.getContainingLocation());
            Expression start2 = toNumericLiteral(((Token.NumericLiteral) tokens.get(3)).getValue());
            start2.setLocation(env.getContainingLocation());
            return new GeneralComparison20(start1, OperatorSymbol.NE, start2);
        });

        patterns.put(key(Token.DOLLAR, NOMINAL_NAME, Token.PLUS, NOMINAL_NUMBER), (tokens, env) -> {
            if (env.isInBackwardsCompatibleMode()) {
                return null; // arithmetic semantics differ in backwards compatible mode
            }
            // "$v + n": an ArithmeticExpression adding a numeric literal to the variable's value.
            StructuredQName first = verifyQName(((Token.NameToken) tokens.get(1)).getValue(), env);
            Expression start1 = env.bindVariable(first);
            start1.setLocation(env.getContainingLocation());
            Expression start2 = toNumericLiteral(((Token.NumericLiteral) tokens.get(3)).getValue());
            start2.setLocation(env.getContainingLocation());
            return new ArithmeticExpression(start1, OperatorSymbol.PLUS, start2);
        });

        // axis::name for forward axes other than attribute and namespace
        patterns.put(key(NOMINAL_NAME, Token.COLON_COLON, NOMINAL_NAME), (tokens, env) -> {
            // The axis name is mapped to an axis number and checked for direction, e.g.
            // "descendant::para" gives a descendant-axis step for elements named para. Reverse
            // axes, attribute and namespace decline because the node test built here is always of
            // element kind.
            int axis = AxisInfo.getAxisNumber(((Token.NameToken) tokens.get(0)).getValue());
            boolean reverse = !AxisInfo.isForwards[axis];
            if (!reverse && axis != AxisInfo.ATTRIBUTE && axis != AxisInfo.NAMESPACE) {
                if (env.getUnprefixedElementMatchingPolicy() != UnprefixedElementMatchingPolicy.DEFAULT_NAMESPACE) {
                    return null;
                }
                StructuredQName name = verifyElementQName(((Token.NameToken) tokens.get(2)).getValue(), env);
                return new AxisExpression(axis,
                        NamedXNodeType.make(Type.ELEMENT, name.getNamespaceUri(), name.getLocalPart(), env.getConfiguration()));
            }
            return null;
        });
    }

    /**
     * Returns the built expression, or null to hand the whole expression over to the normal
     * parser.
     */
    public Expression parse(Tokenizer tokenizer, StaticContext env, String expression, int start, Predicate<Tokenizer> finished) {
        // A remainder longer than 30 characters declines unless finished already holds for the
        // tokenizer, e.g. start 0 and a 45-character expression give null at once without
        // tokenizing.
        if (expression.length() - start > 30 && !finished.test(tokenizer)) {
            // long expressions are left to the normal parser
            return null;
        }
        if (env.getXPathVersion() < 31) {
            // only used for XPath 3.1 and later
            return null;
        }
        try {
            // The finish condition is installed before tokenize so that it applies while the
            // tokens are read.
            tokenizer.setFinishCondition(finished);
            tokenizer.tokenize(expression, start, -1);
            List<Token> tokens = new ArrayList<>();
            // At most seven tokens are collected and an eighth returns null. No pattern is longer
            // than five tokens, so a six- or seven-token expression still reaches the lookup and
            // simply finds no entry.
            while (tokenizer.currentToken != Token.EOF) {
                if (tokens.size() > 6) {
                    return null;
                }
                tokens.add(tokenizer.currentToken);
                tokenizer.next();
            }
            // e.g. "$x = 'a'" produces the same key as key(DOLLAR, NOMINAL_NAME, EQUALS,
            // NOMINAL_STRING), so that pattern's builder is chosen.
            String keyValue = key(tokens);

            ExpressionMaker maker = patterns.get(keyValue);
            if (maker == null) {
                return null;
            }

            // The maker may return null to decline; the null is passed on unchanged.
            Expression result = maker.make(tokens, env);
            if (result != null) {
                result.setLocation(env.getContainingLocation());
            }
            return result;
        } catch (XPathException err) {
            // ignore the error - the normal parser will report it
            return null;
        }
    }

    /**
     * Compute the lookup key for a sequence of tokens.
     *
     * @param tokens The token sequence to be matched and handled
     * @return the key to use
     */

    private static String key(List<Token> tokens) {
        // Each token adds one code and a "§" separator: N for any name, 0 for any numeric literal,
        // S for any string literal, and the token's own text otherwise. The separator keeps
        // adjacent codes apart, so different token sequences do not run together into the same
        // key.
        StringBuilder sb = new StringBuilder(16);
        for (Token token : tokens) {
            if (token instanceof Token.NameToken) {
                sb.append("N");
            } else if (token instanceof Token.NumericLiteral) {
                sb.append("0");
            } else if (token instanceof Token.StringLiteral) {
                sb.append("S");
            } else {
                sb.append(token.toString());
            }
            sb.append("§");
        }
        return sb.toString();
    }

    /**
     * Encodes exactly like key(List) but takes Token constants, so the static initializer can
     * write patterns inline; any change to one encoding must be made in the other.
     */
    private static String key(Token... tokens) {
        StringBuilder sb = new StringBuilder(16);
        for (Token token : tokens) {
            if (token instanceof Token.NameToken) {
                sb.append("N");
            } else if (token instanceof Token.NumericLiteral) {
                sb.append("0");
            } else if (token instanceof Token.StringLiteral) {
                sb.append("S");
            } else {
                sb.append(token.toString());
            }
            sb.append("§");
        }
        return sb.toString();
    }

    /**
     * An unprefixed name is placed in no namespace, and a prefix is resolved through the static
     * context's namespace resolver; parse failures surface as XPathException, which parse catches.
     */
    static StructuredQName verifyQName(String name, StaticContext env) throws XPathException {
        return new QNameParser(env.getNamespaceResolver()).parse(name, NamespaceUri.NULL);
    }

    /**
     * Unprefixed names take the default element namespace, so "para" is matched in that namespace
     * rather than in no namespace.
     */
    static StructuredQName verifyElementQName(String name, StaticContext env) throws XPathException {
        QNameParser qnparser = new QNameParser(env.getNamespaceResolver());
        return qnparser.parse(name, env.getDefaultElementNamespace());
    }

    /**
     * Unprefixed names take the default function namespace, e.g. "count" resolves to the standard
     * function namespace when that is the default.
     */
    static StructuredQName verifyFunctionQName(String name, StaticContext env) throws XPathException {
        QNameParser qnparser = new QNameParser(env.getNamespaceResolver());
        return qnparser.parse(name, env.getDefaultFunctionNamespace());
    }

    /**
     * NaN yields null, which makes a builder that returns the value directly decline; any other
     * value becomes a literal.
     */
    private static Expression toNumericLiteral(NumericValue value) {
        if (value.isNaN()) {
            return null;
        }
        return Literal.makeLiteral(value);
    }

}
