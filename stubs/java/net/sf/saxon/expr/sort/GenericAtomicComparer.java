// Stand-in for the engine class GenericAtomicComparer: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;

public class GenericAtomicComparer implements AtomicComparer {

    private final StringCollator collator;
    private final int version;
    private final XPathContext context;

    public GenericAtomicComparer(StringCollator collator, int version, XPathContext context) {
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
        this.version = version;
        this.context = context;
    }

    @Override
    public StringCollator getCollator() {
        return collator;
    }

    @Override
    public AtomicComparer provideContext(XPathContext context) {
        return new GenericAtomicComparer(collator, version, context);
    }

    @Override
    public String save() {
        return "GAC|" + collator.getCollationURI();
    }
}
