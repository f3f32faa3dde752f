// Stand-in for the engine class TreeInfo: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.Configuration;

public interface TreeInfo {

    Configuration getConfiguration();

    NodeInfo getRootNode();
}
