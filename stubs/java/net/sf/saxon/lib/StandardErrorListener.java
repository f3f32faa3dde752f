// Stand-in for the engine class StandardErrorListener: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.trans.XPathException;

public class StandardErrorListener {

    public void fatalError(XPathException err) {
        System.err.println("Error " + err.getErrorCodeLocalPart() + ": " + err.getMessage());
    }
}
