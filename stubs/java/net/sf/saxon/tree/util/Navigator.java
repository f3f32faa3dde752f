// Stand-in for the engine class Navigator: only what this project calls.
package net.sf.saxon.tree.util;

import java.util.function.IntPredicate;

import net.sf.saxon.om.GNode;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.nodetest.NodePredicate;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.Type;

public final class Navigator {

    private Navigator() {
    }

    public static String getBaseURI(NodeInfo node) {
        return node.getSystemId();
    }

    public static SequenceIterator filter(SequenceIterator base, NodePredicate predicate) {
        if (predicate == null) {
            return base;
        }
        return () -> {
            Item next;
            while ((next = base.next()) != null) {
                if (predicate.test((GNode) next)) {
                    return next;
                }
            }
            return null;
        };
    }

    public static SequenceIterator filteredSingleton(NodeInfo node, NodePredicate predicate) {
        return predicate == null || predicate.test(node) ? SingletonIterator.makeIterator(node) : EmptyIterator.INSTANCE;
    }

    public static IntPredicate getNumberedNodeMatcher(NodePredicate predicate, NodeVectorTree tree) {
        return predicate == null ? nodeNr -> true : nodeNr -> predicate.test(tree.getNode(nodeNr));
    }

    public static String getPath(NodeInfo node) {
        NodeInfo parent = node.getParent();
        String step = node.getNodeKind() == Type.ATTRIBUTE ? "@" + node.getDisplayName() : node.getDisplayName();
        return parent == null ? "/" : (parent.getParent() == null ? "" : getPath(parent)) + "/" + step;
    }

    public static SequenceIterator orSelf(NodeInfo node, SequenceIterator others, NodePredicate predicate) {
        boolean[] selfDone = {predicate != null && !predicate.test(node)};
        return () -> {
            if (!selfDone[0]) {
                selfDone[0] = true;
                return node;
            }
            return others.next();
        };
    }
}
