// Stand-in for the engine class XPathDynamicContext: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class XPathDynamicContext {
    private final Controller controller;
    private final Item contextItem;

    private final XPathContextMajor contextObject;
    private final Map<XPathVariable, Sequence> variables = new HashMap<>();
    private ResourceResolver resourceResolver;
    private CollectionFinder collectionFinder;

    public XPathDynamicContext(Controller controller, Item contextItem) {
        this.controller = controller;
        this.contextItem = contextItem;
        this.contextObject = new XPathContextMajor(controller);
    }

    public XPathContext getXPathContextObject() {
        return contextObject;
    }

    /**
     * Only puts the value in a map, with no check against the variable's required type; Saxon
     * checks it and throws XPathException on a mismatch.
     */
    public void setVariable(XPathVariable variable, Sequence value) throws XPathException {
        variables.put(variable, value);
    }

    public ErrorReporter getErrorReporter() {
        return controller.getErrorReporter();
    }

    public void setResourceResolver(ResourceResolver resolver) {
        resourceResolver = resolver;
    }

    public void setCollectionFinder(CollectionFinder finder) {
        collectionFinder = finder;
    }
}
