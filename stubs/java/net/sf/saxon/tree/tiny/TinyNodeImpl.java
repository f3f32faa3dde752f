// Stand-in for the engine class TinyNodeImpl: only what this project calls.
package net.sf.saxon.tree.tiny;

import net.sf.saxon.dom.DOMNodeWrapper;

import org.w3c.dom.Node;

public class TinyNodeImpl extends DOMNodeWrapper {

    public static final char[] NODE_LETTER =
            {'x', 'e', 'a', 't', 'x', 'x', 'x', 'p', 'c', 'r', 'x', 'x', 'x', 'n'};

    private final int nodeNumber;

    public TinyNodeImpl(Node node, int nodeNumber) {
        super(node);
        this.nodeNumber = nodeNumber;
    }

    public int getNodeNumber() {
        return nodeNumber;
    }
}
