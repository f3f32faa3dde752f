// Stand-in for the engine class BooleanEvaluator: only what this project calls.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

@FunctionalInterface
public interface BooleanEvaluator {

    boolean eval(XPathContext context) throws XPathException;
}
