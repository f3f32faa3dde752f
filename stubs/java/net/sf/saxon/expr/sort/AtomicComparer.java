// Stand-in for the engine class AtomicComparer: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

public interface AtomicComparer {

    StringCollator getCollator();

    int compareAtomicValues(AtomicValue a, AtomicValue b) throws XPathException;

    AtomicComparer provideContext(XPathContext context);

    String save();
}
