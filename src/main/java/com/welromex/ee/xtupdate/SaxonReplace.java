package com.welromex.ee.xtupdate;

import com.welromex.ee.update.ReplaceNodeExpression;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;

/**
 * A saxon:replace instruction in the stylesheet: replaces the node selected by the select attribute by the
 * result of its sequence constructor. It must appear within saxon:update.
 */
public class SaxonReplace extends SaxonDelete {

    @Override
    protected boolean mayContainSequenceConstructor() {
        return true;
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
