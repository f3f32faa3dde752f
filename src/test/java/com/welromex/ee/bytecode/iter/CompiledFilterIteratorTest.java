/*
 * Checks CompiledFilterIterator through EvenFilter, a subclass whose matches method reads the
 * current item from the filter context, the way generated predicate code does. A helper wraps a
 * list of integers in the filter; the tests check that only matching items come out, in input
 * order, and that a checked error thrown by the predicate surfaces from next as an
 * UncheckedXPathException.
 */
package com.welromex.ee.bytecode.iter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.tree.iter.ListIterator;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

class CompiledFilterIteratorTest {

    /** A filter like generated code: the predicate reads the focus of the filter context. */
    private static class EvenFilter extends CompiledFilterIterator {
        /**
         * filterContext is positioned on the candidate item by the base class, so the predicate
         * sees it as the context item.
         */
        @Override
        protected boolean matches() throws XPathException {
            long n = ((IntegerValue) filterContext.getCurrentIterator().current()).longValue();
            if (n < 0) {
                // A checked exception for negative numbers lets a test drive the failure path.
                throw new XPathException("negative");
            }
            return n % 2 == 0;
        }
    }

    private static EvenFilter filter(XPathContext context, long... values) {
        List<Item> items = new ArrayList<>();
        for (long v : values) {
            items.add(new Int64Value(v));
        }
        EvenFilter filter = new EvenFilter();
        // The sequence and the caller's context are supplied together; the filter evaluates its
        // predicate in its own filterContext.
        filter.setSequence(new ListIterator.Of<>(items), context);
        return filter;
    }

    @Test
    void deliversOnlyMatchingItemsInOrder() {
        XPathContext context = new Controller(new Configuration()).newXPathContext();
        EvenFilter filter = filter(context, 1, 2, 3, 4, 6, 7);
        List<Long> result = new ArrayList<>();
        for (Item item; (item = filter.next()) != null; ) {
            result.add(((IntegerValue) item).longValue());
        }
        assertEquals(List.of(2L, 4L, 6L), result);
        // Once the filter is exhausted, the caller's context reports no current iterator.
        assertNull(context.getCurrentIterator());
    }

    @Test
    void failingPredicateIsReportedUnchecked() {
        XPathContext context = new Controller(new Configuration()).newXPathContext();
        // 2 matches and is returned; the failure is raised only when next reaches -1.
        EvenFilter filter = filter(context, 2, -1);
        assertEquals(2L, ((IntegerValue) filter.next()).longValue());
        // next cannot throw a checked exception, so the XPathException arrives wrapped and is
        // recovered with getXPathException.
        UncheckedXPathException e = assertThrows(UncheckedXPathException.class, filter::next);
        assertEquals("negative", e.getXPathException().getMessage());
    }
}
