// Stand-in for the engine class XPathDynamicContext: only what this project calls.
package net.sf.saxon.sxpath;

import net.sf.saxon.Controller;
import net.sf.saxon.om.Item;

public class XPathDynamicContext {
    private final Controller controller;
    private final Item contextItem;

    public XPathDynamicContext(Controller controller, Item contextItem) {
        this.controller = controller;
        this.contextItem = contextItem;
    }
}
