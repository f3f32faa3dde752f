// Stand-in for the engine class TreeInfo: only what this project calls.
package net.sf.saxon.om;

public interface TreeInfo {

    NodeInfo getRootNode();
}
