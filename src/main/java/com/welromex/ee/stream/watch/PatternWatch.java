package com.welromex.ee.stream.watch;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;

/**
 * A watch whose selected nodes are those that match a pattern. The pattern is matched with the
 * anchor node, if there is one, as the context item, so that an anchor pattern selects the anchor
 * itself and relative patterns select nodes below it.
 */
public abstract class PatternWatch extends Watch {

    private Pattern selection;

    public void setSelection(Pattern selection) {
        this.selection = selection;
    }

    @Override
    public boolean matches(NodeInfo node, XPathContext context) throws XPathException {
        XPathContext c = context;
        if (getAnchorNode() != null) {
            c = context.newMinorContext();
            c.setCurrentIterator(new ManualIterator(getAnchorNode()));
        }
        return selection.matches(node, c);
    }
}
