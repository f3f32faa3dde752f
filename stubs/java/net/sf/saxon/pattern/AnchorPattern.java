// Stand-in for the engine class AnchorPattern: only what this project calls.
package net.sf.saxon.pattern;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

public class AnchorPattern extends Pattern {

    private static final AnchorPattern INSTANCE = new AnchorPattern();

    public static AnchorPattern getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean matches(Item item, XPathContext context) {
        return context.getCurrentIterator() != null && item.equals(context.getCurrentIterator().current());
    }
}
