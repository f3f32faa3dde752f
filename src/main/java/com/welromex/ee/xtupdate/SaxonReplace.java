package com.welromex.ee.xtupdate;

import com.welromex.ee.update.ReplaceNodeExpression;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:replace instruction in the stylesheet: replaces the node selected by the select attribute by the
 * result of its sequence constructor. It must appear within saxon:update.
 */
public class SaxonReplace extends ExtensionInstruction {

    private Expression select;

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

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
        getConfiguration().checkLicensedFeature(
                Configuration.LicenseFeature.ENTERPRISE_XSLT, "saxon:replace", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        SaxonUpdate.checkContainment(this);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression content = compileSequenceConstructor(exec, decl, false);
        // An empty body replaces the node by nothing, which deletes it.
        if (content == null) {
            content = Literal.makeEmptySequence();
        }
        // 3 preserves the type annotations of the copied nodes, as saxon:insert does
        return new ReplaceNodeExpression(select, content, 3, true);
    }
}
