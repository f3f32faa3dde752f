package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sf.saxon.expr.CardinalityChecker;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.Tokenizer;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.gnode.AnyXNodeType;
import net.sf.saxon.value.SequenceType;

/**
 * Parser for XQuery Update syntax.
 */
public class UpdateParser {

    private UpdateParser() {
    }

    /**
     * copy/modify/return:
     * CopyModifyExpr ::= "copy" CopyVarDecl ("," CopyVarDecl)* "modify" ExprSingle "return" ExprSingle
     * CopyVarDecl ::= "$" VarName ":=" ExprSingle
     *
     * @param parser The parser
     * @return The Saxon expression
     * @throws XPathException In the event of a processing error
     */
    public static Expression parseTransformExpression(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;
        List<CopyClause> clauseList = new ArrayList<>(4);
        while (parser.isKeyword("copy")) {
            parseCopyClause(parser, clauseList);
        }

        int modifyOffset = tokenizer.currentTokenStartOffset;
        parser.readKeyword("modify");
        Expression updateExp = parser.parseExprSingle();
        updateExp = parser.makeTracer(updateExp, null);

        int returnOffset = tokenizer.currentTokenStartOffset;
        parser.readKeyword("return");
        Expression returnExp = parser.parseExprSingle();
        returnExp = parser.makeTracer(returnExp, null);
        int revalidationMode = ((QueryModule)parser.getStaticContext()).getRevalidationMode();
        final CopyModifyExpression copyExp = new CopyModifyExpression(updateExp, returnExp, revalidationMode);
        Expression result = copyExp;
        List<Expression> copyBindings = new ArrayList<>(clauseList.size());
        // Nest the let bindings around the copy-modify expression, the last clause innermost
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            CopyClause clause = clauseList.get(i);
            final LetExpression let = clause.binding;
            VariableReference var = new LocalVariableReference(let);
            copyBindings.add(var);
            let.setAction(result);
            result = let;
        }
        copyExp.setCopyBindings(Block.makeBlock(copyBindings));
        for (int i = clauseList.size() - 1; i >= 0; i--) {
            parser.undeclareRangeVariable();
        }
        parser.setLocation(result, offset);

        return parser.makeTracer(result, null);
    }

    private static void parseCopyClause(XPathParser parser, List<CopyClause> clauseList) throws XPathException {
        boolean first = true;
        Tokenizer tokenizer = parser.getTokenizer();
        do {
            CopyClause clause = new CopyClause();
            if (first) {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            clauseList.add(clause);

            parser.nextToken();
            if (first) {
                first = false;
            } else {
                clause.offset = tokenizer.currentTokenStartOffset;
            }
            parser.readToken(Token.DOLLAR);
            String var = parser.readName();
            LetExpression binding = new LetExpression();
            StructuredQName varQName = parser.makeStructuredQName(var, NamespaceUri.NULL);
            binding.setRequiredType(SequenceType.SINGLE_NODE);
            binding.setVariableQName(varQName);
            clause.binding = binding;

            parser.readToken(Token.COLON_EQUALS);
            Expression rhs = parser.parseExprSingle();
            Supplier<RoleDiagnostic> role = () -> new RoleDiagnostic(10, "copyModify", 0, "XUTY0013");
            rhs = new ItemChecker(rhs, AnyXNodeType.getInstance(), role);
            rhs = CardinalityChecker.makeCardinalityChecker(rhs, StaticProperty.EXACTLY_ONE, role);
            boolean preserve = ((QueryModule)parser.getStaticContext()).isPreserveNamespaces();
            CopyOf copy = new CopyOf(rhs, preserve, Validation.STRIP, null, true);
            copy.setCopyForUpdate(true);
            binding.setSequence(copy);
            parser.declareRangeVariable(binding);
        } while (tokenizer.currentToken == Token.COMMA);
    }

    private static class CopyClause {
        public LetExpression binding;
        public int offset;
    }

    /**
     * insert node:
     * {@code
     * InsertExpr ::= "insert" ("node" | "nodes") SourceExpr InsertLocation TargetExpr
     * SourceExpr ::= ExprSingle
     * InsertLocation ::= "into" | "after" | "before" | "as" "first" "into" | "as" "last" "into"
     * TargetExpr ::= ExprSingle
     * }
     *
     * @param parser The parser
     * @return The Saxon expression
     * @throws XPathException In the event of a processing error
     */
    public static Expression parseInsertExpression(XPathParser parser) throws XPathException {
        Tokenizer tokenizer = parser.getTokenizer();
        int offset = tokenizer.currentTokenStartOffset;
        parser.readKeyword("insert");
        parser.nextToken();
        Expression source = parser.parseExprSingle();
        InsertPosition position = InsertPosition.INTO;
        if (parser.tryKeyword("after")) {
            position = InsertPosition.AFTER;
        } else if (parser.tryKeyword("before")) {
            position = InsertPosition.BEFORE;
        } else if (parser.tryKeyword("into")) {
            position = InsertPosition.INTO;
        } else if (parser.tryKeyword("as")) {
            if (parser.tryKeyword("first")) {
                position = InsertPosition.FIRST;
            } else if (parser.tryKeyword("last")) {
                position = InsertPosition.LAST;
            } else {
                parser.grumble("insert position must be one of: before | after | as first into | as last into | into");
            }
            parser.readKeyword("into");
        } else {
            parser.grumble("insert position must be one of: before | after | as first into | as last into | into");
        }
        Expression target = parser.parseExprSingle();
        QueryModule env = (QueryModule) parser.getStaticContext();
        int constructionMode = env.getConstructionMode();
        boolean inherit = env.isInheritNamespaces();
        boolean preserve = env.isPreserveNamespaces();
        Expression expr = new InsertExpression(source, target, position, constructionMode, inherit, preserve);
        return parser.makeTracer(expr, null);
    }

    /**
     * delete:
     * <code>
     * DeleteExpr ::= "delete" ("node" | "nodes") TargetExpr
     * TargetExpr ::= ExprSingle
     * </code>
     *
     * @param parser The parser
     * @return The Saxon expression
     * @throws XPathException In the event of a processing error
     */
    public static Expression parseDeleteExpression(XPathParser parser) throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken();
        parser.nextToken();  // node or nodes
        Expression target = parser.parseExprSingle();
        Expression expr = new DeleteExpression(target);
        return parser.makeTracer(expr, null);
    }

    /**
     * replace node:
     * <code>
     * ReplaceExpr ::= "replace" "node" TargetExpr "with" ExprSingle
     * </code>
     *
     * @param parser The parser
     * @return The Saxon expression
     * @throws XPathException In the event of a processing error
     */
    public static Expression parseReplaceNodeExpression(XPathParser parser)
            throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.readKeyword("replace");
        parser.readKeyword("node");
        Expression target = parser.parseExprSingle();
        parser.readKeyword("with");
        Expression replacement = parser.parseExprSingle();
        QueryModule env = (QueryModule) parser.getStaticContext();
        Expression expr = new ReplaceNodeExpression(target, replacement, env.getConstructionMode(), env.isInheritNamespaces());
        return parser.makeTracer(expr, null);
    }

    /**
     * replace value of node:
     * <code>
     * ReplaceExpr ::= "replace" "value" "of" "node" TargetExpr "with" ExprSingle
     * </code>
     *
     * @param parser The parser
     * @return The Saxon expression
     * @throws XPathException In the event of a processing error
     */
    public static Expression parseReplaceValueExpression(XPathParser parser)
            throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        parser.nextToken();
        parser.readKeyword("value");
        parser.readKeyword("of");
        parser.readKeyword("node");
        Expression target = parser.parseExprSingle();
        parser.readKeyword("with");
        Expression replacement = parser.parseExprSingle();
        Expression expr = new ReplaceValueExpression(target, replacement);
        return parser.makeTracer(expr, null);
    }

    /**
     * rename node:
     * <code>
     * RenameExpr ::= "rename" "node" TargetExpr "as" ExprSingle
     * </code>
     *
     * @param parser The parser
     * @return The Saxon expression
     * @throws XPathException In the event of a processing error
     */
    public static Expression parseRenameExpression(XPathParser parser)
            throws XPathException {
        int offset = parser.getTokenizer().currentTokenStartOffset;
        QueryModule env = (QueryModule) parser.getStaticContext();
        parser.nextToken();
        parser.readKeyword("node");
        Expression target = parser.parseExprSingle();
        parser.readKeyword("as");
        Expression newName = parser.parseExprSingle();
        boolean inherit = env.isInheritNamespaces();
        Expression expr = new RenameExpression(target, newName, env.getNamespaceResolver(), env.getDefaultElementNamespace(), inherit);
        return parser.makeTracer(expr, null);
    }

}
