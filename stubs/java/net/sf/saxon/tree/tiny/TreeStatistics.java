// Stand-in for the engine class TreeStatistics: only what this project calls.
package net.sf.saxon.tree.tiny;

public class TreeStatistics {

    public final Statistics TEMPORARY_TREE_STATISTICS = new Statistics();
}
