// Stand-in for the engine class UpdateAgent: only what this project calls.
package net.sf.saxon.query;

import net.sf.saxon.Controller;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public interface UpdateAgent {

    void update(NodeInfo node, Controller controller) throws XPathException;
}
