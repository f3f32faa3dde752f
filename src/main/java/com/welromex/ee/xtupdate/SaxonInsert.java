/*
 * Compiles a saxon:insert stylesheet instruction into an InsertExpression that inserts the result
 * of its body relative to the nodes chosen by select. prepareAttributes reads select, defaulting
 * to the context item, and position, defaulting to last. validate type-checks select and requires
 * an enclosing saxon:update, and compile then builds the expression. interpretPosition and
 * encodePosition convert between position words and InsertPosition values.
 */
package com.welromex.ee.xtupdate;

import com.welromex.ee.update.InsertExpression;
import com.welromex.ee.update.InsertPosition;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;

/**
 * An saxon:insert instruction in the stylesheet.
 */

public class SaxonInsert extends ExtensionInstruction {

    /**
     * Target expression for the insertion; after prepareAttributes it is never null.
     */
    private Expression select;
    /**
     * Trimmed position word, set to "last" when the attribute is absent.
     */
    private String positionAtt;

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
            String value = att.getValue();
            String displayName = attName.getDisplayName();
            switch (displayName) {
                case "select":
                    selectAtt = value;
                    select = makeExpression(selectAtt, att);
                    break;
                case "position":
                    String val = Whitespace.trim(value);
                    // Only these four words are accepted; another value is reported as invalid,
                    // and interpretPosition throws on it if compilation is reached.
                    if (!(val.equals("after") ||
                                  val.equals("before") ||
                                  val.equals("first") ||
                                  val.equals("last"))) {
                        invalidAttribute("position", "after|before|first|last");
                    }
                    positionAtt = val;
                    break;
                default:
                    checkUnknownAttribute(attName);
                    break;
            }
        }

        // select defaults to the context item
        if (selectAtt == null) {
            select = new ContextItemExpression();
            select.setLocation(allocateLocation());
        }

        if (positionAtt == null) {
            positionAtt = "last";
        }
    }

    public void validate(ComponentDeclaration decl) throws XPathException {
        // Fails when the configuration is not licensed for the enterprise XSLT feature.
        getConfiguration().checkLicensedFeature(
                Configuration.LicenseFeature.ENTERPRISE_XSLT, "saxon:insert", getPackageData().getLocalLicenseId());
        select = typeCheck("select", select);
        // Rejects the instruction unless a saxon:update encloses it, with at most xsl:if,
        // xsl:choose and xsl:for-each levels in between.
        SaxonUpdate.checkContainment(this);
    }

    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {

        Expression content = compileSequenceConstructor(exec, decl, false);

        InsertPosition pos = interpretPosition(positionAtt);
        // The compiled body becomes the content to insert, and select gives the target it is
        // placed against.
        return new InsertExpression(content, select, pos, 3, true, true);
    }

    public static InsertPosition interpretPosition(String p) throws XPathException {
        switch (p) {
            case "first":
                return InsertPosition.FIRST;
            case "last":
                return InsertPosition.LAST;
            case "before":
                return InsertPosition.BEFORE;
            case "after":
                return InsertPosition.AFTER;
            default:
                throw new XPathException("Unknown insert position: " + p);
        }
    }

    /**
     * Reverse of interpretPosition, also covering INTO, which interpretPosition never returns; a
     * value outside these cases gives "??".
     */
    public static String encodePosition(InsertPosition position) {
        switch (position) {
            case FIRST:
                return "first";
            case LAST:
                return "last";
            case BEFORE:
                return "before";
            case AFTER:
                return "after";
            case INTO:
                return "into";
            default:
                return "??";
        }
    }
}
