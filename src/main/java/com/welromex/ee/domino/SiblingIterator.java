/*
 * Walks a chain of next links, starting either at the node number just after the given node (for
 * children) or at its next pointer (for following siblings), and returns the nodes the predicate
 * accepts. A link that leads to a lower node number points back to the parent and ends the walk.
 * nextNodeNr holds the current candidate, and needToAdvance says whether that candidate has
 * already been returned or rejected; hasNext() repeats the same walk without changing either
 * field.
 */
package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;

/**
 * An iterator over the children or the following siblings of a node that satisfy a node-number predicate
 */

final class SiblingIterator implements SequenceIterator, LookaheadIterator {

    private final DominoTree tree;
    private int nextNodeNr;
    private final DominoNode parentNode;
    private boolean needToAdvance = false;
    private final IntPredicate matcher;

    SiblingIterator(DominoTree tree, DominoNode node, IntPredicate matcher, boolean getChildren) {
        this.tree = tree;
        this.matcher = matcher;
        if (getChildren) {
            parentNode = node;
            nextNodeNr = node.getNodeNr() + 1;
        } else {
            parentNode = node.getParent();
            if (parentNode == null) {
                // A value of -1 marks the iterator as exhausted for both next() and hasNext().
                nextNodeNr = -1;
            } else {
                nextNodeNr = tree.next[node.getNodeNr()];
                // For example, if the last child, node 7, has next[7] equal to 3, its parent,
                // there is no following sibling.
                if (nextNodeNr < node.getNodeNr()) {
                    // the "next" pointer leads back to the parent: there is no following sibling
                    nextNodeNr = -1;
                }
            }
        }
        // If the first candidate fails the predicate, the first call to next() must step past it
        // instead of returning it.
        if (nextNodeNr >= 0 && !matcher.test(nextNodeNr)) {
            needToAdvance = true;
        }
    }

    @Override
    public NodeInfo next() {
        if (needToAdvance) {
            int thisNode = nextNodeNr;
            int[] tNext = tree.next;
            do {
                nextNodeNr = tNext[nextNodeNr];
            } while (nextNodeNr >= thisNode && !matcher.test(nextNodeNr));
            if (nextNodeNr < thisNode) {
                nextNodeNr = -1;
                needToAdvance = false;
                return null;
            }
        }
        if (nextNodeNr == -1) {
            return null;
        }
        // This marks the returned node as used, so the following call moves past it.
        needToAdvance = true;
        DominoNode nextNode = tree.getNode(nextNodeNr);
        nextNode.setParentNode(parentNode);
        return nextNode;
    }

    @Override
    public boolean supportsHasNext() {
        return true;
    }

    @Override
    public boolean hasNext() {
        // The search runs on a local copy, so checking ahead leaves the iterator's position
        // unchanged.
        int n = nextNodeNr;
        if (needToAdvance) {
            int[] tNext = tree.next;
            do {
                n = tNext[n];
            } while (n >= nextNodeNr && !matcher.test(n));
            if (n < nextNodeNr) {
                return false;
            }
        }
        return n != -1;
    }
}
