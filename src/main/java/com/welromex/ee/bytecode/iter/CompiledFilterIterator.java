package com.welromex.ee.bytecode.iter;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

/**
 * Iterator over a filtered sequence, supporting the use of an {@link UncheckedXPathException}
 */

public abstract class CompiledFilterIterator implements SequenceIterator {

    protected FocusIterator base;
    protected XPathContext filterContext = null;

    /**
     * Set the sequence to be filtered, wrapping it in a focus tracker within a new minor context.
     *
     * @param base    the sequence to be filtered
     * @param context the dynamic context
     */
    public final void setSequence(SequenceIterator base, XPathContext context) {
        // The predicate runs in its own minor context, so setting the focus here leaves the
        // caller's context item unchanged.
        filterContext = context.newMinorContext();
        filterContext.setCurrentIterator(
            context.getController().makeFocusTracker(base, false));
        // This is read back from the context so that next() advances the same iterator the
        // predicate sees as its focus.
        this.base = filterContext.getCurrentIterator();

    }

    /**
     * Successive calls return successive Items until null is returned to indicate the end.
     *
     * @return the next Item, or null if there are no more.
     * @throws UncheckedXPathException
     *          if a failure occurs retrieving the next item
     */
    @Override
    public final Item next() {
        try {
            Item next;
            while(true) {
                // matches() reads the current item through the focus, so it must run right after
                // this advance. A null ends the sequence.
                next = base.next();
                if(next == null) {
                    return null;
                } else if (matches()) {
                    return next;
                }
            }
        } catch (XPathException e) {
            // next() cannot throw checked exceptions, so a failing predicate is wrapped.
            throw new UncheckedXPathException(e);
        }
    }

    /**
     * Method that determines if the current item matches the filter
     *
     * @throws XPathException if predicate evaluation fails
     */
    protected abstract boolean matches() throws XPathException;

    /**
     * Close the iterator.
     */
    @Override
    public void close() {
        base.close();
    }

    @Override
    public void discharge() {
        base.discharge();
    }
}
