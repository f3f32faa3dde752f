package com.welromex.expr;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.XPathException;

/**
 * Parser extension for the XQuery syntax of the professional edition: the deep update of maps and arrays,
 * "update map|array RootExpr replace SelectExpr with ActionExpr". The enterprise edition extends it with
 * schema imports and XQuery Update.
 */
public class XQueryParserExtensionPE extends XPathParser.ParserExtension {

    /**
     * Parse a deep update expression; the current token is "update"
     *
     * @param parser the XQuery parser
     * @return the deep update expression
     * @throws XPathException if the syntax is wrong, or 4.0 syntax is not enabled
     */
    @Override
    public Expression parseDeepUpdateExpression(XQueryParser parser) throws XPathException {
        if (!parser.isAllowXPath40Syntax()) {
            parser.grumble("update map/array syntax requires 4.0 to be enabled");
        }
        parser.nextToken();
        UpdateTarget target;
        if (parser.isKeyword("map")) {
            target = UpdateTarget.MAP;
        } else if (parser.isKeyword("array")) {
            target = UpdateTarget.ARRAY;
        } else {
            parser.grumble("Expected 'map' or 'array' after 'update'");
            return null;
        }
        parser.nextToken();
        Expression rootExpr = parser.parseExprSingle();
        parser.readKeyword("replace");
        Expression selectExpr = parser.parseExprSingle();
        parser.readKeyword("with");
        Expression actionExpr = parser.parseExprSingle();
        return new DeepUpdate2(target, rootExpr, selectExpr, actionExpr);
    }
}
