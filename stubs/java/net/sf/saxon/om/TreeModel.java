// Stand-in for the engine class TreeModel: only what this project calls.
package net.sf.saxon.om;

public class TreeModel {

    public static final TreeModel TINY_TREE = new TreeModel(false);
    public static final TreeModel LINKED_TREE = new TreeModel(true);

    private final boolean mutable;

    private TreeModel(boolean mutable) {
        this.mutable = mutable;
    }

    public boolean isMutable() {
        return mutable;
    }
}
