// Stand-in for the engine class NameOfNode: only what this project calls.
package net.sf.saxon.om;

public class NameOfNode {

    public static NodeName makeName(NodeInfo node) {
        return new FingerprintedQName(node.getPrefix(), node.getNamespaceUri(), node.getLocalPart());
    }
}
