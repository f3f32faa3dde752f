// Stand-in for the engine class PendingUpdateList: only what this project calls.
package net.sf.saxon.expr;

import java.util.Set;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

public interface PendingUpdateList {

    void apply(XPathContext context, int validationMode) throws XPathException;

    Set<MutableNodeInfo> getAffectedTrees();

    void addPutAction(NodeInfo node, String uri, Expression originator) throws XPathException;
}
