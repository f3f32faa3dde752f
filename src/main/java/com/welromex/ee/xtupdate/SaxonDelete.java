/*
 * Compiles a saxon:delete stylesheet element into an expression that deletes the nodes its select
 * attribute yields. prepareAttributes parses select, and validate checks the license, type-checks
 * select and checks placement. compile then builds the expression. SaxonReplace reuses the first
 * two steps and builds its own expression.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.DeleteExpression;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:delete instruction in the stylesheet: deletes the nodes selected by its required select
 * attribute. It must appear within saxon:update. saxon:replace takes the same attribute and checks.
 */
public class SaxonDelete extends ExtensionInstruction {

    protected Expression select;

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            if (attName.getDisplayName().equals("select")) {
                select = makeExpression(att.getValue(), att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        if (select == null) {
            reportAbsence("select");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // The feature name is built from the element's local part, so a subclass such as
        // saxon:replace is reported under its own name.
        getConfiguration().checkLicensedFeature(
                Configuration.LicenseFeature.ENTERPRISE_XSLT, "saxon:" + getLocalPart(), getPackageData().getLocalLicenseId());
        // The checked expression is stored back, so compile uses it rather than the raw parsed
        // one.
        select = typeCheck("select", select);
        SaxonUpdate.checkContainment(this);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        return new DeleteExpression(select);
    }
}
