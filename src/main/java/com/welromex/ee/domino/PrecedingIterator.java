package com.welromex.ee.domino;

import java.util.function.IntPredicate;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.Type;

/**
 * An iterator over the "preceding" axis
 */

final class PrecedingIterator implements SequenceIterator {

    private final DominoTree tree;
    private DominoNode current;
    private int nextAncestorDepth;
    private final boolean includeAncestors;
    private final IntPredicate matcher;

    public PrecedingIterator(DominoTree doc, DominoNode node, IntPredicate matcher, boolean includeAncestors) {
        this.includeAncestors = includeAncestors;
        tree = doc;
        current = node;
        // The depth of the next ancestor to skip, starting with the parent's depth.
        nextAncestorDepth = doc.depth[node.getNodeNr()] - 1;
        this.matcher = matcher;
    }

    @Override
    public NodeInfo next() {
        // A document node or a node of kind 11 has no preceding nodes. Once current is null, the
        // iterator stays exhausted.
        if (current == null ||
                current.getNodeKind() == Type.DOCUMENT ||
                current.getNodeKind() == 11) {
            return null;
        }
        int nextNodeNr = current.getNodeNr();
        while (true) {
            // Repeat until we find a matching node
            if (!includeAncestors) {
                // Walking backwards, the first node at the awaited ancestor depth is that
                // ancestor. Nodes between it and the start lie deeper, so the depth test alone
                // identifies ancestors.
                nextNodeNr--;
                while (nextAncestorDepth >= 0 && tree.depth[nextNodeNr] == nextAncestorDepth) {
                    // we're at an ancestor, search for the next ancestor
                    if (nextAncestorDepth-- <= 0) {
                        current = null;
                        return null;
                    }
                    nextNodeNr--;
                }
            } else {
                // With ancestors included, only reaching the root stops the backward walk.
                if (tree.depth[nextNodeNr] == 0) {
                    current = null;
                    return null;
                }
                nextNodeNr--;
            }

            if (matcher.test(nextNodeNr)) {
                // we have found a matching preceding node
                current = tree.getNode(nextNodeNr);
                return current;
            }

            if (tree.depth[nextNodeNr] == 0) {
                // we have gone off the top of the document without finding a match
                current = null;
                return null;
            }
        }
    }
}
