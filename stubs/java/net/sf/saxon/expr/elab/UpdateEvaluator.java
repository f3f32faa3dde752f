// Stand-in for the engine class UpdateEvaluator: only what this project calls.
package net.sf.saxon.expr.elab;

import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface UpdateEvaluator {

    void registerUpdates(XPathContext context, PendingUpdateList pul) throws XPathException;
}
