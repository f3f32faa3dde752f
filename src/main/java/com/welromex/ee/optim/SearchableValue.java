package com.welromex.ee.optim;

import java.util.Arrays;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A sequence held in memory that can be searched for the items whose value of a use expression
 * matches a search key, as required by an indexed filter expression such as $base[@key = $value].
 * The value of a variable used as the base of such a filter is made searchable when it is first
 * evaluated, and is then bound to the variable in place of the plain sequence, so that any index
 * built while searching it is kept for later searches.
 */
public abstract class SearchableValue implements GroundedValue {

    /**
     * The items of the sequence are held in value[0] to value[end-1]; the array may be longer.
     */
    protected Item[] value;
    protected int end;

    /**
     * Make a searchable value holding the items delivered by an iterator
     *
     * @param iter an iterator over the items of the sequence, which it consumes
     * @return a searchable value holding the items in order
     * @throws XPathException if evaluating the items fails
     */
    public static SearchableValue makeSearchableValue(SequenceIterator iter) throws XPathException {
        Item[] array = new Item[16];
        int count = 0;
        Item item;
        while ((item = iter.next()) != null) {
            if (count == array.length) {
                array = Arrays.copyOf(array, count * 2);
            }
            array[count++] = item;
        }
        return new IndexedValue(array, count);
    }

    /**
     * Get the number of items in the sequence
     *
     * @return the length of the sequence
     */
    public int getLength() {
        return end;
    }

    /**
     * Get the item at a given position
     *
     * @param n the position, counting from zero
     * @return the item at that position, or null if the position is outside the sequence
     */
    public Item itemAt(int n) {
        return n >= 0 && n < end ? value[n] : null;
    }

    @Override
    public Item head() {
        return itemAt(0);
    }

    @Override
    public SequenceIterator iterate() {
        return new SequenceIterator() {
            int next = 0;

            @Override
            public Item next() {
                return next < end ? value[next++] : null;
            }
        };
    }

    /**
     * Find the items of this sequence for which the use expression yields a value equal to one of
     * the search keys
     *
     * @param use                   expression evaluated with each item of this sequence as the
     *                              context item, giving the values to be matched
     * @param values                iterator over the search keys
     * @param convertUntypedToOther true if untyped values are converted to the type of the other
     *                              operand (general comparison), false if they are compared as
     *                              strings (value comparison)
     * @param comparer              comparer whose collation is used in string comparisons
     * @param context               the dynamic context
     * @param specVersion           the host language version
     * @return an iterator over the matching items
     * @throws XPathException if a dynamic error occurs, for example if values are not comparable
     */
    public abstract SequenceIterator findItems(Expression use, SequenceIterator values,
                                               boolean convertUntypedToOther, AtomicComparer comparer,
                                               XPathContext context, int specVersion) throws XPathException;

    /**
     * Ask whether this sequence contains a particular node
     *
     * @param sought the node to search for
     * @return true if the sequence contains this node
     */
    public abstract boolean containsNode(NodeInfo sought);
}
