// Stand-in for the engine class PushEvaluator: only what this project calls.
package net.sf.saxon.expr.elab;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.trans.XPathException;

public interface PushEvaluator {

    TailCall processLeavingTail(Outputter output, XPathContext context) throws XPathException;
}
