// Stand-in for the engine class NodeVectorTree: only what this project calls.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.om.NodeInfo;

public interface NodeVectorTree {

    NodeInfo getNode(int nodeNr);

    int getNodeKind(int nodeNr);

    int getFingerprint(int nodeNr);

    byte[] getNodeKindArray();

    int[] getNameCodeArray();
}
