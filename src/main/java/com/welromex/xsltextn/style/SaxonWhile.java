/*
 * Turns a saxon:while element into a While expression. prepareAttributes parses the test
 * attribute, validate replaces it with its type-checked form, and compile pairs it with the
 * compiled body, so compile depends on the two earlier steps having run.
 */
package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.While;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:while instruction: evaluates its sequence constructor repeatedly for as long as the required
 * test expression is true. Normally used with saxon:assign to change the variables that the test reads.
 */
public class SaxonWhile extends ExtensionInstruction {

    /**
     * Holds the parsed test and later its type-checked form; stays null when the attribute is
     * absent, and that absence is reported as an error.
     */
    private Expression test;

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            if (attName.getDisplayName().equals("test")) {
                test = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (test == null) {
            reportAbsence("test");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        test = typeCheck("test", test);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression action = compileSequenceConstructor(exec, decl, true);
        // An empty body becomes an empty sequence, so the While always receives an action
        // expression.
        if (action == null) {
            action = Literal.makeEmptySequence();
        }
        return new While(test, action);
    }
}
