package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * An iterator over the "following" axis, returning the nodes accepted by a node-number predicate.
 */

final class FollowingIterator implements SequenceIterator {

    private final DominoTree tree;
    private final DominoNode startNode;
    private NodeInfo current;
    private final boolean includeDescendants;
    /**
     * 0 before the first call, positive after each match, -1 once the iterator is exhausted.
     */
    int position = 0;
    private final IntPredicate matcher;

    public FollowingIterator(DominoTree doc, DominoNode node, IntPredicate matcher, boolean includeDescendants) {
        tree = doc;
        startNode = node;
        this.includeDescendants = includeDescendants;
        this.matcher = matcher;
    }

    @Override
    public NodeInfo next() {
        int nodeNr;
        if (position <= 0) {
            if (position < 0) {
                return null;
            }
            // first call
            nodeNr = startNode.getNodeNr();
            if (includeDescendants) {
                // The following axis includes descendants, ergo nodeNr+1 is a following node, if it exists
                nodeNr = nodeNr + 1;
            } else {
                // Climb through next pointers until one points forward. That node is the first
                // follower that is not a descendant of the start node.
                while (true) {
                    int nextSib = tree.next[nodeNr];
                    if (nextSib > nodeNr) {
                        // we have found the next following-sibling, or an ancestor thereof
                        nodeNr = nextSib;
                        break;
                    } else {
                        // using the "next" pointer would take us back up the tree
                        if (tree.depth[nextSib] == 0) {
                            // we have gone off the top of the document without finding a follower
                            current = null;
                            position = -1;
                            return null;
                        }
                        // the "next" pointer leads to the parent: continue the search from there
                        nodeNr = nextSib;
                    }
                }
            }
        } else {
            assert current != null;
            // Later calls resume just after the last match. The match's descendants are also in
            // the following axis, so a plain scan in document order is enough.
            nodeNr = ((DominoNode)current).getNodeNr() + 1;
        }
        while (true) {
            // Repeat until we find a matching node
            if (tree.depth[nodeNr] == 0) {
                // we have gone off the top of the document without finding a match
                current = null;
                position = -1;
                return null;
            } else if (matcher.test(nodeNr)) {
                // we have found a matching follower
                position++;
                current = tree.getNode(nodeNr);
                return current;
            } else {
                nodeNr++;
            }
        }
    }
}
