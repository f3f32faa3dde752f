package com.welromex.ee.trans;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * A characteristic of the item being matched against the rules of a rule chain: a value computed
 * from the dynamic context that one or more preconditions test. Equal characteristics are shared
 * by the preconditions of a chain, and each is given a slot in which the PreconditionMatcher keeps
 * its value, so that it is computed at most once per search.
 *
 * <p>Subclasses must implement equals and hashCode, since characteristics are pooled in a map.</p>
 *
 * @param <T> the type of the computed value
 */
public abstract class Characteristic<T> {

    private int slotNumber;

    /**
     * Get the slot in which the value of this characteristic is held during a search
     *
     * @return the slot number
     */
    public int getSlotNumber() {
        return slotNumber;
    }

    /**
     * Set the slot in which the value of this characteristic is held during a search
     *
     * @param slotNumber the slot number, allocated when the rule chain is optimized
     */
    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    /**
     * Compute the value of this characteristic for the context item
     *
     * @param context the dynamic context, whose context item is the item being matched
     * @return the value of the characteristic
     * @throws XPathException if a dynamic error occurs
     */
    public abstract T evaluate(XPathContext context) throws XPathException;
}
