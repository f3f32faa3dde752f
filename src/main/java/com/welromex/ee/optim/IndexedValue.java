package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A searchable sequence that caches one MultiIndex for each distinct use expression it is searched
 * with, plus a lazily built set of its nodes.
 */
public class IndexedValue extends SearchableValue {

    /**
     * This list and the indexes list run in parallel: entry i of indexes belongs to entry i here.
     */
    private final List<Expression> indexedExpressions = new ArrayList<>(3);
    private final List<MultiIndex> indexes = new ArrayList<>(3);
    private Set<NodeInfo> distinctNodes;

    IndexedValue(Item[] array, int end) {
        this.value = array;
        this.end = end;
    }


    /**
     * Find items matching a key value.
     *
     * @param use                  expression that computes the search key
     * @param values               iterator over the search keys
     * @param convertUntypedToOther set to true if untyped values are to be converted
     *                             to the type of the other operand
     * @param comparer             comparer whose collation is used in string comparisons
     * @param context              the dynamic context
     * @param specVersion          the host language version
     * @return an iterator over the matching items
     */

    @Override
    public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther, AtomicComparer comparer, XPathContext context, int specVersion) throws XPathException {
        MultiIndex index = null;
        // Finding or registering the index for a use expression is done while holding this value's
        // lock. The search itself runs after the lock is released.
        synchronized (this) {
            for (int i = 0; i < indexedExpressions.size(); i++) {
                Expression si = indexedExpressions.get(i);
                // A match by identity is tried first because it is cheaper than isEqual.
                if (si == use) {
                    index = indexes.get(i);
                    break;
                }
            }
            if (index == null) {
                for (int i = 0; i < indexedExpressions.size(); i++) {
                    Expression si = indexedExpressions.get(i);
                    if (si.isEqual(use)) {
                        index = indexes.get(i);
                        // An equal but distinct expression is added as another key for the same
                        // MultiIndex, so its next lookup succeeds by identity.
                        indexedExpressions.add(use);
                        indexes.add(index);
                        break;
                    }
                }
            }
            if (index == null) {
                index = new MultiIndex(this);
                indexedExpressions.add(use);
                indexes.add(index);
            }
        }
        // Only the comparer's collator is passed on to the index.
        return index.findItems(use, values, convertUntypedToOther, comparer.getCollator(), context, specVersion);
    }

    /**
     * Ask whether this sequence contains a particular node
     *
     * @param sought the node to search for
     * @return true if the sequence contains this node
     */

    @Override
    public synchronized boolean containsNode(NodeInfo sought) {
        // The node set is built once, on the first call, from the whole sequence. Items that are
        // not nodes are skipped.
        if (distinctNodes == null) {
            distinctNodes = new HashSet<>();
            SequenceIterator iter = iterate();
            Item it;
            while ((it = iter.next()) != null) {
                if (it instanceof NodeInfo) {
                    distinctNodes.add((NodeInfo) it);
                }
            }
        }
        return distinctNodes.contains(sought);
    }
}
