package com.welromex.xsltextn.style;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Doctype;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:doctype instruction: its sequence constructor builds a description of a document type
 * declaration, which is written to the serialized output as an internal DTD subset.
 */
public class SaxonDoctype extends ExtensionInstruction {

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
    }

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            checkUnknownAttribute(att.getNodeName());
        }
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression content = compileSequenceConstructor(exec, decl, true);
        if (content == null) {
            compileError("saxon:doctype must have content describing the document type", "XTSE0010");
        }
        return new Doctype(content);
    }
}
