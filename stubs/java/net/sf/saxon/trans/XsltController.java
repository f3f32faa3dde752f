// Stand-in for the engine class XsltController: only what this project calls.
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.accum.AccumulatorManager;

public class XsltController extends Controller {

    private final AccumulatorManager accumulatorManager = new AccumulatorManager();

    public XsltController(Configuration config) {
        super(config);
    }

    public AccumulatorManager getAccumulatorManager() {
        return accumulatorManager;
    }
}
