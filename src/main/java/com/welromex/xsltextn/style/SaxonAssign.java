package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.Assign;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:assign instruction: gives a new value to the global variable named by the required name
 * attribute, which must be declared assignable. The value comes from the select attribute, or else from
 * the sequence constructor; the two must not both be present.
 */
public class SaxonAssign extends ExtensionInstruction {

    private StructuredQName variableName;
    private Expression select;

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            if (name.equals("name")) {
                variableName = makeQName(att.getValue(), null, "name");
            } else if (name.equals("select")) {
                select = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (variableName == null) {
            reportAbsence("name");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        if (select != null && hasChildNodes()) {
            compileError("saxon:assign must not have both a select attribute and content", "XTSE0620");
        }
        select = typeCheck("select", select);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression value = select;
        if (value == null) {
            value = compileSequenceConstructor(exec, decl, true);
        }
        if (value == null) {
            value = Literal.makeEmptySequence();
        }
        return new Assign(variableName, value);
    }
}
