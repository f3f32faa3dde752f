// Stand-in for the engine class VirtualNode: only what this project calls.
package net.sf.saxon.tree.wrapper;

import net.sf.saxon.om.NodeInfo;

public interface VirtualNode extends NodeInfo {

    Object getUnderlyingNode();

    Object getRealNode();
}
