// Stand-in for the engine class XPathContextMinor: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.om.FocusIterator;

public class XPathContextMinor implements XPathContext {

    protected Controller controller;
    private FocusIterator currentIterator;

    @Override
    public Configuration getConfiguration() {
        return controller.getConfiguration();
    }

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    public XPathContextMinor newMinorContext() {
        XPathContextMinor minor = new XPathContextMinor();
        minor.controller = controller;
        minor.currentIterator = currentIterator;
        return minor;
    }

    @Override
    public void setCurrentIterator(FocusIterator iterator) {
        currentIterator = iterator;
    }

    @Override
    public FocusIterator getCurrentIterator() {
        return currentIterator;
    }
}
