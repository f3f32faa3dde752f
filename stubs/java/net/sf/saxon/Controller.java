// Stand-in for the engine class Controller: only what this project calls.
package net.sf.saxon;

import net.sf.saxon.expr.XPathContextMajor;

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
}
