package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:do instruction: evaluates the required action expression for its effects, such as calls on
 * extension functions, and discards the result.
 */
public class SaxonDo extends ExtensionInstruction {

    private Expression action;

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            if (attName.getDisplayName().equals("action")) {
                action = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (action == null) {
            reportAbsence("action");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        action = typeCheck("action", action);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // Every item of the action is evaluated, and each contributes nothing to the result.
        return new ForEach(action, Literal.makeEmptySequence());
    }
}
