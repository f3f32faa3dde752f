// Stand-in for the engine class Action: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

public interface Action {

    void doAction() throws XPathException;
}
