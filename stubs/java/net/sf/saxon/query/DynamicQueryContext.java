// Stand-in for the engine class DynamicQueryContext: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.Controller;
import net.sf.saxon.trans.XPathException;

public class DynamicQueryContext {

    public void initializeController(Controller controller) throws XPathException {
    }
}
