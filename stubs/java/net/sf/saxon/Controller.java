// Stand-in for the engine class Controller: only what this project calls.
package net.sf.saxon;

import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.SequenceIterator;

public class Controller {

    private final Configuration config;

    public Controller(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public FocusIterator makeFocusTracker(SequenceIterator base, boolean multithreaded) {
        return new FocusTrackingIterator(base);
    }
}
