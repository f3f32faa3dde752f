/*
 * Turns an XQuery Update insert expression into pending update actions; nothing is changed in a
 * tree here, only queued on the pending update list. Type checking forces the target to be a
 * single node. At run time the elaborated evaluator evaluates the target, checks its node kind
 * against the position and picks the node that will receive the inserted nodes. It then walks the
 * source sequence: each attribute is queued as its own InsertAttributeAction on that node, and all
 * other items are copied into new nodes with the parent's own tree builder and queued together as
 * one InsertAction.
 */
package com.welromex.ee.update;

import com.welromex.ee.validate.SkipValidator;
import com.welromex.ee.xtupdate.SaxonInsert;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * An expression that represents the insertion of nodes into a node
 */
public class InsertExpression extends BasicUpdatingExpression {

    /**
     * Controls both which target kinds are accepted and where things go: BEFORE and AFTER act on
     * the target's parent, while FIRST, LAST and INTO act on the target itself.
     */
    private final InsertPosition position;
    /**
     * Only compared with Validation.STRIP: when it is STRIP, inserted attributes become
     * untypedAtomic and copied content passes through a SkipValidator.
     */
    private final int constructionMode;
    /**
     * Passed unchanged to every InsertAttributeAction and InsertAction this expression queues.
     */
    private final boolean inheritNamespaces;
    /**
     * When true, the copy step asks for all in-scope namespaces of each copied node to be copied.
     */
    private final boolean preserveNamespaces;
    private final Operand sourceOp;
    private final Operand targetOp;

    /**
     * Create an insert expression
     *
     * @param source      the expression returning the nodes to be inserted
     * @param target      the target node
     * @param position    one of "before", "after", "first", "last" or "into", indicating how the inserted nodes
     *                    are to be added relative to the target node.
     * @param inherit     true if namespaces on new elements are to be inherited
     * @param constructionMode validation mode: one of Validation.STRIP, Validation.PRESERVE.
     * @param preserve    true if namespaces on copied are to be preserved (if any constructed elements
     *                    are created)
     */

    public InsertExpression(Expression source, Expression target, InsertPosition position,
                            int constructionMode, boolean inherit, boolean preserve) {
        sourceOp = new Operand(this, source, OperandRole.SINGLE_ATOMIC);
        // The INSPECT role is used because only the identity and kind of the target node matter,
        // not its content.
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.position = position;
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inherit;
        this.preserveNamespaces = preserve;
    }

    /**
     * Get the expression defining the nodes to be inserted
     *
     * @return the source expression
     */

    public Expression getSourceExpression() {
        return sourceOp.getChildExpression();
    }

    public void setSourceExpression(Expression sourceExpression) {
        sourceOp.setChildExpression(sourceExpression);
    }

    /**
     * Get the target node expression (identifying the node to be updated)
     *
     * @return the target expression
     */

    public Expression getTargetExpression() {
        return targetOp.getChildExpression();
    }



    public void setTargetExpression(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    public Iterable<Operand> operands() {
        return operandList(sourceOp, targetOp);
    }

    /**
     * Checks the children first so that the target's static type is known. Two static checks
     * follow on the target: the first requires a non-empty sequence and reports XUDY0027; the
     * second requires at most one node. Together they require exactly one node.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        Supplier<RoleDiagnostic> roleSupplier = () -> {
            RoleDiagnostic role = new RoleDiagnostic(10, "insert", 1);
            role.setErrorCode("XUDY0027");
            return role;
        };
        setTargetExpression( tc.staticTypeCheck(getTargetExpression(),
                SequenceType.NON_EMPTY_SEQUENCE, roleSupplier, visitor));

        // The error code depends on the position, matching the run-time kind checks: BEFORE or
        // AFTER gives XUTY0006, and FIRST, LAST or INTO gives XUTY0005.
        Supplier<RoleDiagnostic> roleSupplier1 = () -> {
            RoleDiagnostic role = new RoleDiagnostic(10, "insert", 1);
            role.setErrorCode(
                    position == InsertPosition.AFTER || position == InsertPosition.BEFORE ? "XUTY0006" : "XUTY0005");
            return role;
        };
        setTargetExpression( tc.staticTypeCheck(getTargetExpression(),
                SequenceType.OPTIONAL_NODE, roleSupplier1, visitor));
        return this;
    }


    /**
     * Copy this expression
     *
     * @return a copy of this expression
     */

    public Expression copy(RebindingMap rebindings) {
        // Passes the position, construction mode and both namespace flags on unchanged, so the
        // copy builds the same kind of actions.
        InsertExpression exp = new InsertExpression(
                getSourceExpression().copy(rebindings),
                getTargetExpression().copy(rebindings),
                position,
                constructionMode,
                inheritNamespaces,
                preserveNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    public String getExpressionName() {
        return "insert";
    }

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("insert", this);
        out.emitAttribute("position", SaxonInsert.encodePosition(position));
        out.emitAttribute("constructionMode", constructionMode + "");
        // Capacity 2 because at most two flag letters are written, for example "ip" when both
        // namespace options are true and "i" when only inheritance is.
        StringBuilder fsb = new StringBuilder(2);
        if (inheritNamespaces) {
            fsb.append("i");
        }
        if (preserveNamespaces) {
            fsb.append("p");
        }
        out.emitAttribute("flags", fsb.toString());
        getSourceExpression().export(out);
        getTargetExpression().export(out);
        out.endElement();
    }

    @Override
    public Elaborator getElaborator() {
        return new InsertExpressionElaborator();
    }

    private static class InsertExpressionElaborator extends UpdateElaborator {

        @SuppressWarnings("ConstantConditions")
        @Override
        public UpdateEvaluator elaborateForUpdate() {
            InsertExpression expr = (InsertExpression) getExpression();
            // Both child evaluators are built once here and reused each time the returned lambda
            // runs.
            final ItemEvaluator targetEval = expr.getTargetExpression().makeElaborator().elaborateForItem();
            final PullEvaluator sourceEval = expr.getSourceExpression().makeElaborator().elaborateForPull();

            // Runs once per evaluation. The content list gathers the non-attribute items in source
            // order for the single InsertAction made at the end.
            return (context, pul) -> {
                List<Item> content = new ArrayList<>();
                // An empty target evaluates to null, which is reported as XUDY0027 at run time
                // even though typeCheck also requires a non-empty target.
                NodeInfo target = (NodeInfo) targetEval.eval(context);

                if (target == null) {
                    throw new XPathException(
                            "Target of insert expression must not be empty", "XUDY0027")
                            .withLocation(expr.getLocation())
                            .withXPathContext(context);
                }

                // Sibling insertion needs a target that can have siblings inside content (element,
                // text, comment or processing-instruction); child insertion needs an element or
                // document node.
                final int kind = target.getNodeKind();
                if (expr.position == InsertPosition.AFTER || expr.position == InsertPosition.BEFORE) {
                    if (kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION) {
                        // OK, carry on
                    } else {
                        throw new XPathException(
                                "When inserting before or after a node, that node must be an element, text, " +
                                        "comment, or processing-instruction node", "XUTY0006")
                                .withLocation(expr.getLocation())
                                .withXPathContext(context);
                    }
                } else {
                    if (kind == Type.ELEMENT || kind == Type.DOCUMENT) {
                        // OK, carry on
                    } else {
                        throw new XPathException(
                                "When inserting into a target node, that node must be an element or document node",
                                "XUTY0005")
                                .withLocation(expr.getLocation())
                                .withXPathContext(context);
                    }
                }

                // For BEFORE or AFTER, new nodes become siblings, so the node that receives them
                // is the target's parent; otherwise it is the target itself.
                NodeInfo parent;
                if (expr.position == InsertPosition.AFTER || expr.position == InsertPosition.BEFORE) {
                    parent = (NodeInfo) target.getParent();
                } else {
                    parent = target;
                }

                // Only BEFORE or AFTER can reach this with null, because for the other positions
                // the parent is the target, which was already checked to be non-null.
                if (parent == null) {
                    throw new XPathException(
                            "When inserting before or after a node, that node must have a parent",
                            "XUDY0029")
                            .withLocation(expr.getLocation())
                            .withXPathContext(context);
                }
                // Every queued action later changes this node, so it must be a MutableNodeInfo
                // before any item of the source is read.
                if (!(parent instanceof MutableNodeInfo)) {
                    throw new XPathException(
                            "Target node of insert expression is not updatable", "SXUP0081")
                            .withLocation(expr.getLocation())
                            .withXPathContext( context);
                }

                // Becomes true at the first non-attribute item. After that, any attribute is
                // rejected: for (attribute, element, attribute) the third item raises XUTY0004,
                // while (attribute, attribute, element) is accepted.
                boolean foundNonAttribute = false;

                SequenceIterator iter = sourceEval.iterate(context);
                Item item;
                while ((item = iter.next()) != null) {
                    if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                        if (foundNonAttribute) {
                            throw new XPathException(
                                    "Attributes must precede non-attributes in the list of nodes to be inserted", "XUTY0004")
                                    .withLocation(expr.getLocation())
                                    .withXPathContext(context);
                        }
                        // Attributes can only be attached to an element. For FIRST, LAST and INTO
                        // the parent is the target, which already passed the element-or-document
                        // check, so only a document target reaches XUTY0022.
                        if (parent.getNodeKind() == Type.ELEMENT) {
                            // OK, carry on
                        } else {
                            if (expr.position == InsertPosition.AFTER || expr.position == InsertPosition.BEFORE) {
                                throw new XPathException(
                                        "When inserting an attribute before or after a node, " +
                                                "that node must have a parent and the parent must be an element",
                                        "XUDY0030")
                                        .withLocation(expr.getLocation())
                                        .withXPathContext(context);
                            } else {
                                throw new XPathException(
                                        "When inserting an attribute into a target node, the target node must be an element",
                                        "XUTY0022")
                                        .withLocation(expr.getLocation())
                                        .withXPathContext(context);
                            }
                        }
                        // The attribute is added through its name, type and string value, not as a
                        // node reference.
                        NodeInfo copiedNode = (NodeInfo) item;
                        SimpleType attributeType;
                        int properties = 0;
                        // Under STRIP, or when the receiving element is untyped, the attribute
                        // loses its type and no ID flags are set. Otherwise it keeps the copied
                        // node's schema type.
                        if (expr.constructionMode == Validation.STRIP ||
                                Untyped.INSTANCE.equals(parent.getSchemaType())) {
                            attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                        } else {
                            attributeType = (SimpleType) copiedNode.getSchemaType();
                            // Because && binds tighter than ||, the ID flag is set when the node
                            // is already an ID, or when its name is id in the XML namespace.
                            if (copiedNode.isId() || "id".equals(copiedNode.getLocalPart()) &&
                                    NamespaceUri.XML.equals(copiedNode.getNamespaceUri())) {
                                properties |= 0x800;    // attribute is an ID
                            }
                            if (copiedNode.isIdref()) {
                                properties |= 0x1000;   // attribute is an IDREF
                            }
                        }
                        try {
                            // Each attribute is queued at once as a separate action on the parent.
                            // If constructing the action fails, the error is given this
                            // expression's location and context.
                            InsertAttributeAction action = new InsertAttributeAction((MutableNodeInfo) parent,
                                    NameOfNode.makeName(copiedNode), attributeType,
                                    copiedNode.getStringValue(),
                                    properties, expr.inheritNamespaces);
                            action.setOriginator(expr);
                            ((PendingUpdateListImpl)pul).add(action);
                        } catch (XPathException err) {
                            // The maybe forms add the location and context only where the error
                            // does not already carry them.
                            throw err.maybeWithLocation(expr.getLocation())
                                    .maybeWithContext(context);
                        }
                    } else {
                        foundNonAttribute = true;
                        content.add(item);
                    }
                }

                // When every source item was an attribute, or the source was empty, no
                // InsertAction is queued.
                if (!content.isEmpty()) {
                    // The parent's own builder is used so that the copied nodes are created in the
                    // same tree implementation as the node they will join.
                    Builder builder = ((MutableNodeInfo) parent).newBuilder();
                    final Controller controller = context.getController();
                    // The pipeline takes its line-numbering setting from the configuration and is
                    // tied to the current dynamic context and host language.
                    builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
                    PipelineConfiguration pipe = controller.makePipelineConfiguration();
                    pipe.setHostLanguage(expr.getPackageData().getHostLanguage());
                    pipe.setXPathContext(context);
                    builder.setPipelineConfiguration(pipe);
                    Receiver r = builder;
                    // Uses the same STRIP-or-untyped rule as for attributes, so copied content
                    // loses its type annotations in exactly those cases.
                    if (expr.constructionMode == Validation.STRIP ||
                            Untyped.INSTANCE.equals(parent.getSchemaType())) {
                        r = new SkipValidator(r);
                    }

                    // The items are appended inside a temporary document so that all copies share
                    // one root, from which they can be read back in order.
                    TreeReceiver out = new TreeReceiver(r);
                    out.setPipelineConfiguration(pipe);
                    out.open();
                    out.startDocument(ReceiverOption.NONE);
                    // 524288 requests copying of all in-scope namespaces
                    int copyNs = expr.preserveNamespaces ? 524288 : 0;
                    for (Item n : content) {
                        out.append(n, Loc.NONE, copyNs);
                    }
                    out.endDocument();
                    out.close();
                    // The children of the temporary root are the fresh copies in source order;
                    // they are gathered into an array because InsertAction expects one that will
                    // not change afterwards.
                    NodeInfo root = builder.getCurrentRoot();
                    SequenceIterator top = root.iterateChildAxis(AnyGNode.TEST);
                    SequenceExtent extent = SequenceExtent.from(top);
                    int len = extent.getLength();
                    NodeInfo[] array = new NodeInfo[len];
                    for (int i = 0; i < len; i++) {
                        array[i] = (NodeInfo) extent.itemAt(i);
                    }
                    // The action is given the original target, not the parent, together with the
                    // position; InsertAction chooses between child and sibling insertion from that
                    // position when the list is applied.
                    InsertAction action = new InsertAction(array, (MutableNodeInfo) target, expr.position, expr.inheritNamespaces);
                    action.setOriginator(expr);
                    ((PendingUpdateListImpl)pul).add(action);
                }
            };
        }

    }

}
