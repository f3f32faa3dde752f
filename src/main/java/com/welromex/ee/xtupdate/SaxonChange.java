/*
 * Compiles a saxon:change stylesheet element into an expression that replaces a node's value.
 * prepareAttributes parses the select and to attributes into the two fields. validate checks the
 * license, type-checks both expressions in place and checks placement. compile then wraps the
 * checked expressions, so it relies on both earlier steps having run.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.ReplaceValueExpression;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:change instruction in the stylesheet: replaces the value of the node selected by the select
 * attribute by the value of the to attribute. It must appear within saxon:update. saxon:rename takes the same
 * attributes and checks.
 */
public class SaxonChange extends ExtensionInstruction {

    /**
     * Shared with SaxonRename, which inherits this attribute handling and checking and builds a
     * different expression from the same two fields.
     */
    protected Expression select;
    protected Expression to;

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String name = attName.getDisplayName();
            if (name.equals("select")) {
                select = makeExpression(att.getValue(), att);
            } else if (name.equals("to")) {
                to = makeExpression(att.getValue(), att);
            } else {
                // Matching is on the display name, so a prefixed attribute such as x:select is not
                // taken as select and goes to the unknown-attribute check.
                checkUnknownAttribute(attName);
            }
        }
        if (select == null) {
            reportAbsence("select");
        }
        if (to == null) {
            reportAbsence("to");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(
                Configuration.LicenseFeature.ENTERPRISE_XSLT, "saxon:" + getLocalPart(), getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        to = typeCheck("to", to);
        SaxonUpdate.checkContainment(this);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return new ReplaceValueExpression(select, to);
    }
}
