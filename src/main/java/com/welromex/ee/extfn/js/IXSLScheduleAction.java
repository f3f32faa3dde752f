/*
 * Compiles the ixsl:schedule-action instruction into a call of the ixsl schedule-action function.
 * prepareAttributes reads wait, document and http-request. validate type-checks them, fills
 * defaults and limits the content to one xsl:call-template. compile passes the compiled content as
 * the action argument, choosing the three- or four-argument function by whether http-request was
 * given.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.AnyGNode;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLCallTemplate;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

public class IXSLScheduleAction extends StyleElement {

    /**
     * Each stays null until its attribute is read; validate replaces a null wait and document with
     * defaults, while a null httpRequest selects the three-argument call in compile.
     */
    private Expression wait;
    private Expression document;
    private Expression httpRequest;

    /**
     * Ask whether this element is an instruction
     *
     * @return true
     */
    @Override
    public boolean isInstruction() {
        return true;
    }

    /**
     * Ask whether this type of node can have a template-body (a sequence constructor)
     *
     * @return true
     */
    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {

        AttributeMap atts = attributes();
        // setCount counts recognised attributes and pairedCount counts document and http-request.
        // An element with only wait passes, one with none fails, and one with both document and
        // http-request fails.
        int setCount = 0;
        // document and http-request may not both be present
        int pairedCount = 0;

        for (AttributeInfo att : atts) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();

            if (name.equals("wait")) {
                wait = makeExpression(att.getValue(), att);
                setCount++;
            } else if (name.equals("document")) {
                // Only document is an attribute value template; the string it yields is split into
                // URIs at run time by ScheduleActionFn.
                document = makeAttributeValueTemplate(att.getValue(), att);
                setCount++;
                pairedCount++;
            } else if (name.equals("http-request")) {
                httpRequest = makeExpression(att.getValue(), att);
                setCount++;
                pairedCount++;
            } else {
                checkUnknownAttribute(attName);
            }
        }

        if (setCount == 0) {
            compileError("At least one attribute should be set on ixsl:schedule-action", "XTSE0010");
        }
        if (pairedCount == 2) {
            compileError("Combination of attributes set on ixsl:schedule-action is not permitted", "XTSE0010");
        }

    }

    /**
     * Validate this element
     */
    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {

        wait = typeCheck("wait", wait);
        document = typeCheck("document", document);
        httpRequest = typeCheck("http-request", httpRequest);

        // The defaults give compile a non-null expression for each argument: a wait of zero, and
        // an empty document list, which ScheduleActionFn treats as nothing to load.
        if (wait == null) {
            wait = Literal.makeLiteral(Int64Value.ZERO);
        }

        if (document == null) {
            document = Literal.makeEmptySequence();
        }


        // A single child, if present, must be xsl:call-template; an empty body is allowed and
        // compiles to an empty action.
        SequenceIterator kids = iterateChildAxis(AnyGNode.TEST);
        NodeInfo child1 = (NodeInfo)kids.next();
        if (child1 != null && !(child1 instanceof XSLCallTemplate)) {
            compileError("Only xsl:call-template is allowed within ixsl:schedule-action", "XTSE0010");
        }
        NodeInfo child2 = (NodeInfo)kids.next();
        if (child2 != null) {
            compileError("Only one child permitted within ixsl:schedule-action", "XTSE0010");
        }
    }

    /**
     * Compile this element
     */

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // Becomes the third argument, which ScheduleActionFn wraps unevaluated so it runs only
        // after any documents have loaded.
        Expression action = compileSequenceConstructor(exec, decl, true);
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        Expression e;
        if (httpRequest == null) {
            e = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 3).makeFunctionCall(wait, document, action);
        } else {
            e = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 4).makeFunctionCall(wait, document, action, httpRequest);
        }
        // ScheduleActionFn.call resolves document URIs against a retained static context, so this
        // context is set before the expression is returned.
        e.setRetainedStaticContext(makeRetainedStaticContext());
        return e;
    }


}
