// Stand-in for the engine class ElementCreator: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * Validation is fixed at preserve, the schema type stays null and namespaces are always
 * bequeathed, with none of these settable here, unlike Saxon.
 */
public abstract class ElementCreator extends Expression {

    public interface ElementCreationDetails {

        NodeName getNodeName(XPathContext context) throws XPathException;

        String getSystemId(XPathContext context);
    }

    private Operand contentOp;
    private final int validation = Validation.PRESERVE;
    private SchemaType schemaType;
    private final boolean bequeathNamespacesToChildren = true;

    public abstract ElementCreationDetails makeElementCreationDetails();

    public void setContentExpression(Expression content) {
        contentOp = new Operand(this, content, OperandRole.SAME_FOCUS_ACTION);
    }

    @Override
    public Iterable<Operand> operands() {
        return contentOp == null ? super.operands() : operandList(contentOp);
    }

    public int getValidationAction() {
        return validation;
    }

    public boolean isPreservingTypes() {
        return validation == Validation.PRESERVE && schemaType == null;
    }

    public ParseOptions getValidationOptions() {
        return new ParseOptions().withSchemaValidationMode(validation).withTopLevelType(schemaType);
    }

    public boolean isBequeathNamespacesToChildren() {
        return bequeathNamespacesToChildren;
    }

    /**
     * Emits only the name's own binding and ignores copiedNode, which Saxon's xsl:copy uses to
     * copy the source node's namespaces.
     */
    public void outputNamespaceNodes(Outputter out, NodeName nodeName, NodeInfo copiedNode) throws XPathException {
        NamespaceBinding ns = nodeName.getNamespaceBinding();
        if (!ns.isDefaultUndeclaration()) {
            out.namespace(ns.getPrefix(), ns.getNamespaceUri(), 0);
        }
    }
}
