// Stand-in for the engine class Statistics: only what this project calls.
package net.sf.saxon.tree.tiny;

public class Statistics {

    private int treesBuilt;

    public void recordTree() {
        treesBuilt++;
    }
}
