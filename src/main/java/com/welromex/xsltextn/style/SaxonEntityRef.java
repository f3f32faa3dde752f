package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * A saxon:entity-ref instruction: writes a reference to the entity named by the required name attribute,
 * for example {@code &nbsp;}, to the serialized output without escaping.
 */
public class SaxonEntityRef extends ExtensionInstruction {

    private String nameAttribute;

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            if (attName.getDisplayName().equals("name")) {
                nameAttribute = Whitespace.trim(att.getValue());
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (nameAttribute == null) {
            reportAbsence("name");
        } else if (!NameChecker.isValidNCName(nameAttribute)) {
            compileError("The name of saxon:entity-ref must be a valid NCName", "XTSE0020");
        }
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // The reference is written with output escaping disabled, so the serializer passes it through.
        return new ValueOf(new StringLiteral("&" + nameAttribute + ";"), true, false);
    }
}
