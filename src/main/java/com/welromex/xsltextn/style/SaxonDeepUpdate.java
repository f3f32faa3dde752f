package com.welromex.xsltextn.style;

import com.welromex.expr.DeepUpdate2;
import com.welromex.expr.UpdateTarget;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:deep-update instruction: returns a copy of the map or array given by the root attribute in which
 * each item selected by the select attribute (evaluated with the root as context item) is replaced by the
 * value of the action attribute (evaluated with that item as context item). All three are required.
 */
public class SaxonDeepUpdate extends ExtensionInstruction {

    private Expression root;
    private Expression select;
    private Expression action;

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName attName = att.getNodeName();
            switch (attName.getDisplayName()) {
                case "root":
                    root = makeExpression(att.getValue(), att);
                    break;
                case "select":
                    select = makeExpression(att.getValue(), att);
                    break;
                case "action":
                    action = makeExpression(att.getValue(), att);
                    break;
                default:
                    checkUnknownAttribute(attName);
                    break;
            }
        }
        if (root == null) {
            reportAbsence("root");
        }
        if (select == null) {
            reportAbsence("select");
        }
        if (action == null) {
            reportAbsence("action");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        root = typeCheck("root", root);
        select = typeCheck("select", select);
        action = typeCheck("action", action);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // A root statically known to be an array is updated as an array, anything else as a map.
        UpdateTarget target = root.getItemType() instanceof ArrayItemType ? UpdateTarget.ARRAY : UpdateTarget.MAP;
        return new DeepUpdate2(target, root, select, action);
    }
}
