// Stand-in for the engine class XPathContextMinor: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;

public class XPathContextMinor implements XPathContext {

    protected Controller controller;

    @Override
    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }
}
