package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * An expression that renames a node: "rename node TargetExpr as NewNameExpr"
 */
public class RenameExpression extends BasicUpdatingExpression {

    private final Operand targetOp;
    private final Operand nameOp;
    /**
     * Resolves prefixes of names supplied as strings; null when the expression was reloaded from an
     * exported package, in which case only unprefixed strings and QName values can be used.
     */
    private final NamespaceResolver resolver;
    private final NamespaceUri defaultElementNamespace;
    private final boolean inheritNamespaces;

    /**
     * Create a rename expression
     *
     * @param target                  the node to be renamed
     * @param newName                 the expression giving the new name, as a QName or a lexical QName
     * @param resolver                the namespace resolver for prefixes in lexical names (may be null)
     * @param defaultElementNamespace the namespace of unprefixed element names (may be null, in which case the
     *                                resolver's default namespace applies)
     * @param inherit                 true if namespaces are to be inherited
     */
    public RenameExpression(Expression target, Expression newName, NamespaceResolver resolver,
                            NamespaceUri defaultElementNamespace, boolean inherit) {
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        nameOp = new Operand(this, newName, OperandRole.SINGLE_ATOMIC);
        this.resolver = resolver;
        this.defaultElementNamespace = defaultElementNamespace;
        this.inheritNamespaces = inherit;
    }

    /**
     * Get the expression selecting the node to be renamed
     *
     * @return the target expression
     */
    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }

    /**
     * Get the expression computing the new name
     *
     * @return the name expression
     */
    public Expression getNameExpression() {
        return nameOp.getChildExpression();
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp, nameOp);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        RenameExpression exp = new RenameExpression(getTargetExpression().copy(rebindings),
                getNameExpression().copy(rebindings), resolver, defaultElementNamespace, inheritNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "rename";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("rename", this);
        out.emitAttribute("flags", inheritNamespaces ? "i" : "");
        getTargetExpression().export(out);
        getNameExpression().export(out);
        out.endElement();
    }

    /**
     * Make the new name of a node from the value of the name expression
     *
     * @param value   the value: a QName, or a string holding a lexical QName
     * @param kind    the kind of the node being renamed
     * @param context the dynamic context
     * @return the new name
     * @throws XPathException if the value is not a valid name for this kind of node
     */
    private NodeName makeNewName(Item value, int kind, XPathContext context) throws XPathException {
        if (value instanceof QNameValue) {
            StructuredQName qName = ((QNameValue) value).getStructuredQName();
            if (kind == Type.PROCESSING_INSTRUCTION && !qName.getNamespaceUri().isEmpty()) {
                throw dynamicError("The new name of a processing instruction must not be in a namespace",
                        "XUDY0025", context);
            }
            return new FingerprintedQName(qName.getPrefix(), qName.getNamespaceUri(), qName.getLocalPart());
        }
        if (!(value instanceof StringValue)) {
            throw dynamicError("The new name must be a QName or a string", "XPTY0004", context);
        }
        String lexical = Whitespace.trim(value.getStringValue());
        String[] parts;
        try {
            parts = NameChecker.getQNameParts(lexical);
        } catch (QNameException e) {
            throw dynamicError("Invalid new name " + lexical + ": " + e.getMessage(),
                    kind == Type.PROCESSING_INSTRUCTION ? "XQDY0041" : "XQDY0074", context);
        }
        if (kind == Type.PROCESSING_INSTRUCTION) {
            if (!parts[0].isEmpty()) {
                throw dynamicError("The new name of a processing instruction must be an NCName", "XQDY0041", context);
            }
            return new FingerprintedQName("", NamespaceUri.NULL, parts[1]);
        }
        NamespaceUri uri;
        if (!parts[0].isEmpty()) {
            uri = resolver == null ? null : resolver.getURIForPrefix(parts[0], false);
            if (uri == null) {
                throw dynamicError("Namespace prefix " + parts[0] + " has not been declared", "XQDY0074", context);
            }
        } else if (kind == Type.ELEMENT && defaultElementNamespace != null) {
            uri = defaultElementNamespace;
        } else if (kind == Type.ELEMENT && resolver != null && resolver.getURIForPrefix("", true) != null) {
            uri = resolver.getURIForPrefix("", true);
        } else {
            // Unprefixed attribute names are in no namespace.
            uri = NamespaceUri.NULL;
        }
        return new FingerprintedQName(parts[0], uri, parts[1]);
    }

    @Override
    public Elaborator getElaborator() {
        return new RenameElaborator();
    }

    private static class RenameElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            RenameExpression expr = (RenameExpression) getExpression();
            PullEvaluator targetEval = expr.getTargetExpression().makeElaborator().elaborateForPull();
            ItemEvaluator nameEval = expr.getNameExpression().makeElaborator().elaborateForItem();
            return (context, pul) -> {
                NodeInfo target = expr.evaluateTarget(targetEval, context, "XUTY0012");
                int kind = target.getNodeKind();
                if (kind != Type.ELEMENT && kind != Type.ATTRIBUTE && kind != Type.PROCESSING_INSTRUCTION) {
                    throw expr.dynamicError("The target of a rename expression must be an element, attribute, " +
                            "or processing-instruction node", "XUTY0012", context);
                }
                Item value = nameEval.eval(context);
                if (value == null) {
                    throw expr.dynamicError("The new name of a rename expression must not be empty", "XPTY0004", context);
                }
                RenameAction action = new RenameAction(expr.updatable(target, context),
                        expr.makeNewName(value, kind, context), expr.inheritNamespaces);
                action.setOriginator(expr);
                ((PendingUpdateListImpl) pul).add(action);
            };
        }
    }
}
