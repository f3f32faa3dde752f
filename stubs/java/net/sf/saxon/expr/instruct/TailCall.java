// Stand-in for the engine class TailCall: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.trans.XPathException;

public interface TailCall {

    TailCall processLeavingTail() throws XPathException;
}
