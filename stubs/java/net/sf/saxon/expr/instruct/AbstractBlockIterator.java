// Stand-in for the engine class AbstractBlockIterator: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * Chains child iterators lazily in order; init must run first, and after the last child next keeps
 * returning null.
 */
public abstract class AbstractBlockIterator implements SequenceIterator {

    protected XPathContext context;
    private int childCount;
    private int currentChild;
    private SequenceIterator currentIter;

    public void init(int childCount, XPathContext context) {
        this.childCount = childCount;
        this.context = context;
    }

    public abstract SequenceIterator getNthChildIterator(int n);

    @Override
    public Item next() {
        while (true) {
            if (currentIter == null) {
                if (currentChild >= childCount) {
                    return null;
                }
                currentIter = getNthChildIterator(currentChild++);
            }
            Item item = currentIter.next();
            if (item != null) {
                return item;
            }
            currentIter = null;
        }
    }

    @Override
    public void close() {
        if (currentIter != null) {
            currentIter.close();
        }
    }
}
