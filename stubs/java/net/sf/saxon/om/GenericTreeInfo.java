// Stand-in for the engine class GenericTreeInfo: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.Configuration;

public class GenericTreeInfo implements TreeInfo {

    private Configuration config;
    private NodeInfo root;

    public GenericTreeInfo(Configuration config) {
        this.config = config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setRootNode(NodeInfo root) {
        this.root = root;
    }

    @Override
    public NodeInfo getRootNode() {
        return root;
    }
}
