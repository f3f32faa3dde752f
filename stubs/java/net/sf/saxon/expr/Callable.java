// Stand-in for the engine class Callable: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public interface Callable {

    Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;
}
