/*
 * Turns "replace node" into a pending update action: the elaborated evaluator finds and checks the
 * target, sorts the replacement items into attributes and other items, and checks that their kind
 * agrees with the target. An attribute target yields a ReplaceAttributeAction built from an
 * attribute map. Any other target yields a ReplaceNodeAction whose nodes copyReplacement has
 * already copied into a new tree. The target and replacement operands come from
 * ReplaceValueExpression, and the two extra fields travel through copy and export.
 */
package com.welromex.ee.update;

import com.welromex.ee.validate.SkipValidator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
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

/**
 * An expression that replaces a node by new nodes: "replace node TargetExpr with ExprSingle".
 * An attribute is replaced by attributes; any other node by elements, text, comments and processing
 * instructions, copied into the target's tree. It has the target and replacement operands of replace value.
 */
public class ReplaceNodeExpression extends ReplaceValueExpression {

    /**
     * Compared only with Validation.STRIP, which makes both the copied nodes and the replacement
     * attributes untyped; an untyped parent has the same effect.
     */
    private final int constructionMode;
    /**
     * Not used here; it is passed unchanged to whichever action is created and shown in export as
     * the flag "i".
     */
    private final boolean inheritNamespaces;

    /**
     * Create a replace node expression
     *
     * @param target           the node to be replaced
     * @param replacement      the expression giving the replacement nodes
     * @param constructionMode validation mode: one of Validation.STRIP, Validation.PRESERVE
     * @param inherit          true if namespaces on new elements are to be inherited
     */
    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode, boolean inherit) {
        // The superclass holds both operands, so operands(), getTargetExpression() and
        // getReplacementExpression() serve this class too.
        super(target, replacement);
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inherit;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // Both flags must be passed on, or the copy would validate and inherit namespaces
        // differently from the original.
        ReplaceNodeExpression exp = new ReplaceNodeExpression(getTargetExpression().copy(rebindings),
                getReplacementExpression().copy(rebindings), constructionMode, inheritNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public String getExpressionName() {
        return "replaceNodes";
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("replaceNodes", this);
        out.emitAttribute("constructionMode", Validation.describe(constructionMode));
        // An empty flags attribute means namespaces are not inherited.
        out.emitAttribute("flags", inheritNamespaces ? "i" : "");
        getTargetExpression().export(out);
        getReplacementExpression().export(out);
        out.endElement();
    }

    /**
     * Copy the replacement nodes into a new tree of the kind that holds the target, so that they can be
     * attached in place of the target
     */
    private NodeInfo[] copyReplacement(MutableNodeInfo parent, List<Item> content, XPathContext context)
            throws XPathException {
        // Uses the parent's own builder, so the copies are built in the same kind of tree as the
        // target.
        Builder builder = parent.newBuilder();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setHostLanguage(getPackageData().getHostLanguage());
        pipe.setXPathContext(context);
        builder.setPipelineConfiguration(pipe);
        Receiver r = builder;
        // The same test as the untyped flag in the evaluator, so copied nodes and replacement
        // attributes are treated alike.
        if (constructionMode == Validation.STRIP || Untyped.INSTANCE.equals(parent.getSchemaType())) {
            r = new SkipValidator(r);
        }
        TreeReceiver out = new TreeReceiver(r);
        out.setPipelineConfiguration(pipe);
        // A document node wraps the items, so any number of them become siblings under one root.
        out.open();
        out.startDocument(ReceiverOption.NONE);
        for (Item item : content) {
            // 524288 requests copying of all in-scope namespaces
            out.append(item, Loc.NONE, 524288);
        }
        out.endDocument();
        out.close();
        // Only the children of that temporary document are kept, in order; the document node
        // itself is dropped.
        SequenceExtent extent = SequenceExtent.from(builder.getCurrentRoot().iterateChildAxis(AnyGNode.TEST));
        // Copied into a fresh array that nothing else holds, which meets ReplaceNodeAction's rule
        // that the array must not change afterwards.
        NodeInfo[] nodes = new NodeInfo[extent.getLength()];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = (NodeInfo) extent.itemAt(i);
        }
        return nodes;
    }

    @Override
    public Elaborator getElaborator() {
        return new ReplaceNodeElaborator();
    }

    private static class ReplaceNodeElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            ReplaceNodeExpression expr = (ReplaceNodeExpression) getExpression();
            // Both operand evaluators are built once here and reused on every evaluation of the
            // returned lambda.
            PullEvaluator targetEval = expr.getTargetExpression().makeElaborator().elaborateForPull();
            PullEvaluator replacementEval = expr.getReplacementExpression().makeElaborator().elaborateForPull();
            return (context, pul) -> {
                NodeInfo target = expr.evaluateTarget(targetEval, context, "XUTY0008");
                int kind = target.getNodeKind();
                // Document and namespace nodes are rejected with the same code as an empty or
                // unsuitable target.
                if (kind == Type.DOCUMENT || kind == Type.NAMESPACE) {
                    throw expr.dynamicError("The target of replace node must not be a document or namespace node",
                            "XUTY0008", context);
                }
                NodeInfo parent = target.getParent();
                // A parentless node has no place to take new nodes.
                if (parent == null) {
                    throw expr.dynamicError("The target of replace node must have a parent", "XUDY0009", context);
                }
                MutableNodeInfo node = expr.updatable(target, context);
                // The parent is needed too: it owns a replaced attribute and supplies the builder
                // for copied nodes.
                MutableNodeInfo mutableParent = expr.updatable(parent, context);
                boolean untyped = expr.constructionMode == Validation.STRIP ||
                        Untyped.INSTANCE.equals(parent.getSchemaType());
                List<Item> content = new ArrayList<>();
                AttributeMap attributes = EmptyAttributeMap.INSTANCE;
                SequenceIterator iter = replacementEval.iterate(context);
                Item item;
                while ((item = iter.next()) != null) {
                    // Atomic values count as non-attributes, so they go into content and are
                    // appended to the new tree with the nodes.
                    boolean isAttribute = item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE;
                    // An attribute is replaced only by attributes, any other node only by non-attributes.
                    if (kind == Type.ATTRIBUTE && !isAttribute) {
                        throw expr.dynamicError("An attribute can only be replaced by attributes", "XUTY0011", context);
                    }
                    if (kind != Type.ATTRIBUTE && isAttribute) {
                        throw expr.dynamicError("Only an attribute can be replaced by attributes", "XUTY0010", context);
                    }
                    if (isAttribute) {
                        NodeInfo att = (NodeInfo) item;
                        // Example: with STRIP, an attribute annotated xs:integer is copied as
                        // xs:untypedAtomic. Otherwise its own annotation is kept, cast to
                        // SimpleType.
                        SimpleType type = untyped ? BuiltInAtomicType.UNTYPED_ATOMIC : (SimpleType) att.getSchemaType();
                        // Only name, type and string value are copied, with no location and
                        // properties 0.
                        attributes = attributes.put(new AttributeInfo(
                                NameOfNode.makeName(att), type, att.getStringValue(), Loc.NONE, 0));
                    } else {
                        content.add(item);
                    }
                }
                PendingUpdateAction action;
                // An empty replacement leaves the map empty for an attribute target, and gives a
                // zero-length node array for any other target.
                if (kind == Type.ATTRIBUTE) {
                    action = new ReplaceAttributeAction(mutableParent, node, attributes, expr.inheritNamespaces);
                } else {
                    // The replacement nodes are copied now, during evaluation, and the action only
                    // attaches them when it is applied.
                    action = new ReplaceNodeAction(node, expr.copyReplacement(mutableParent, content, context),
                            expr.inheritNamespaces);
                }
                // Marks this expression as the action's originator before the action joins the
                // pending update list.
                action.setOriginator(expr);
                ((PendingUpdateListImpl) pul).add(action);
            };
        }
    }
}
