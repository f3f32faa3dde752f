// Stand-in for the engine class XPathContextMajor: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.Controller;

public class XPathContextMajor extends XPathContextMinor {

    public XPathContextMajor(Controller controller) {
        this.controller = controller;
    }
}
