package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * Iterate over the descendants of a node in a Domino tree, returning the nodes in document order
 *
 */

final class DescendantIterator implements SequenceIterator {

    private final DominoTree tree;
    private int nextNodeNr;
    private final int startDepth;
    private final IntPredicate matcher;

    DescendantIterator(DominoTree doc, DominoNode node, IntPredicate matcher) {
        tree = doc;
        nextNodeNr = node.getNodeNr();
        startDepth = doc.depth[nextNodeNr];
        this.matcher = matcher;
    }

    /**
     * Get the next node in the sequence
     *
     * @return the next Item if there is one, or null if the sequence has ended
     */
    @Override
    public NodeInfo next() {
        while (true) {
            nextNodeNr++;
            try {
                // Nodes are numbered in document order, so the descendants are the unbroken run of
                // following numbers deeper than the start node. The first node at the start depth
                // or shallower ends the subtree.
                if (tree.depth[nextNodeNr] > startDepth) {
                    if (matcher.test(nextNodeNr)) {
                        return tree.getNode(nextNodeNr);
                    }
                } else {
                    nextNodeNr = -1;
                    return null;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                nextNodeNr = -1;
                return null;
            }
        }
    }
}
