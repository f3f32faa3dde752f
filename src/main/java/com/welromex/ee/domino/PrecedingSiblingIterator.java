/*
 * Steps backwards through a node's earlier siblings by following the tree's prior index, skipping
 * nodes the predicate rejects. Each node returned gets the starting node's parent set directly.
 */
package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;

/**
 * An iterator over the "preceding-sibling" axis
 */

final class PrecedingSiblingIterator implements SequenceIterator {

    private final DominoTree document;
    private int nextNodeNr;
    private final DominoNode parentNode;
    private final IntPredicate matcher;

    PrecedingSiblingIterator(DominoTree doc, DominoNode node, IntPredicate matcher) {
        document = doc;
        // The prior array stays null until it is built, and next() reads it directly, so the index
        // has to exist before the first call.
        document.ensurePriorIndex();
        this.matcher = matcher;
        nextNodeNr = node.getNodeNr();
        parentNode = node.getParent();
    }

    @Override
    public NodeInfo next() {
        if (nextNodeNr < 0) {
            return null;
        }
        do {
            // An entry of -1 means there is no earlier sibling. It stays in nextNodeNr, so later
            // calls return null straight away.
            nextNodeNr = document.prior[nextNodeNr];
            if (nextNodeNr < 0) {
                return null;
            }
        } while (!matcher.test(nextNodeNr));
        DominoNode next = document.getNode(nextNodeNr);
        next.setParentNode(parentNode);
        return next;
    }

}
