/*
 * Compiles a saxon:update stylesheet instruction. Each item chosen by select, the context item by
 * default, is copied for update. The instruction's body then runs as a copy-modify action with
 * that copy as its context item. checkContainment, also called by saxon:insert, requires such
 * instructions to sit inside saxon:update, possibly under intervening xsl:if, xsl:choose or
 * xsl:for-each.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.CopyModifyExpression;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLChoose;
import net.sf.saxon.style.XSLForEach;
import net.sf.saxon.style.XSLIf;
import net.sf.saxon.style.XSLOtherwise;
import net.sf.saxon.style.XSLWhen;
import net.sf.saxon.trans.XPathException;

/**
 * An saxon:update instruction in the stylesheet.
 */

public class SaxonUpdate extends ExtensionInstruction {

    /**
     * Items to update; the context item when no select attribute is given.
     */
    private Expression select;

    /**
     * Determine whether this type of element is allowed to contain a template-body
     *
     * @return true: yes, it may contain a template-body
     */

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }


    protected void prepareAttributes() {
        String selectAtt = null;

        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            String f = attName.getDisplayName();
            String value = att.getValue();
            // Any attribute other than select goes to the standard unknown-attribute check.
            if (f.equals("select")) {
                selectAtt = value;
                select = makeExpression(selectAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }

        // select defaults to the context item
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }
    }

    public void validate(ComponentDeclaration decl) throws XPathException {
        getConfiguration().checkLicensedFeature(
                Configuration.LicenseFeature.ENTERPRISE_XSLT, "saxon:modify", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
    }

    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {

        Expression action = compileSequenceConstructor(exec, decl, true);
        // An empty body still compiles, as an action over the empty sequence.
        if (action == null) {
            action = Literal.makeEmptySequence();
        }

        // The action runs against the context item as the node being modified, with validation
        // skipped on the result.
        CopyModifyExpression exp = new CopyModifyExpression(
                action, new ContextItemExpression(), Validation.SKIP);
        // Nodes chosen by select are copied with type annotations stripped and marked as copies
        // made for update.
        CopyOf copy = new CopyOf(select, true, Validation.STRIP, null, false);
        copy.setCopyForUpdate(true);

        // ForEach makes each copy in turn the context item for the copy-modify expression.
        return new ForEach(copy, exp);

    }

    public static void checkContainment(StyleElement child) throws XPathException {
        NodeInfo parent = child;
        // Walks up the ancestors: the first SaxonUpdate ends the check successfully, and the walk
        // continues only through xsl:if, xsl:choose, xsl:when, xsl:otherwise and xsl:for-each. Any
        // other ancestor, or running out of ancestors, ends the walk. For example, saxon:insert
        // inside xsl:if inside saxon:update passes, while saxon:insert inside xsl:variable fails.
        do {
            parent = parent.getParent();
            if (parent instanceof SaxonUpdate) {
                // everything is fine
                return;
            }
        } while (parent instanceof XSLIf ||
                parent instanceof XSLChoose ||
                parent instanceof XSLWhen ||
                parent instanceof XSLOtherwise ||
                parent instanceof XSLForEach);
        child.compileError("The " + child.getDisplayName() + " instruction must be contained within saxon:update; " +
                "only xsl:if, xsl:choose, and xsl:for-each may intervene");
    }

}
