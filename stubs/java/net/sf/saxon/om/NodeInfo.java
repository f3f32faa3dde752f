// Stand-in for the engine class NodeInfo: only what this project calls.
package net.sf.saxon.om;

public interface NodeInfo extends Item {

    NamespaceMap getAllNamespaces();
}
