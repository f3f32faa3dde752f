/*
 * Checks that feeds for general comparisons between a streamed operand and a literal sequence of
 * integers give their boolean as soon as one streamed item settles it, and only at close
 * otherwise. The helpers build the grounded literal and a comparison with the context item on the
 * left. decides opens a feed, appends atomic items, expects QuitParsingException at the deciding
 * item, then checks the single boolean in the shared results list and clears it for the next case.
 * One test runs a whole document through the watch manager, and another checks that a string
 * compared with an integer raises XPTY0004.
 */
package com.welromex.ee.stream.feed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welromex.ee.stream.StreamTestBase;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

class ComparisonFeedTest extends StreamTestBase {

    /**
     * Wraps the integers, in order, as one sequence literal of Int64Value items; values(5, 9)
     * gives the grounded operand (5, 9).
     */
    static Literal values(long... values) {
        List<Item> items = new ArrayList<>();
        for (long v : values) {
            items.add(new Int64Value(v));
        }
        return Literal.makeLiteral(SequenceExtent.makeSequenceExtent(items));
    }

    /** The streamed operand, on the left, compared with the grounded values */
    static GeneralComparison streamed(OperatorSymbol op, long... values) {
        return new GeneralComparison(new ContextItemExpression(), op, values(values));
    }

    @Test
    void equalityIsDecidedAtTheFirstMatchingStreamedNode() throws XPathException {
        // The feed comes from the comparison's streaming adjunct for operand 0, the context item,
        // and its result goes to results.
        ItemFeed eq = StreamingAdjunct.getStreamingAdjunct(streamed(OperatorSymbol.EQUALS, 7, 8))
                .getFeedMaker(0).makeItemFeed(wm, results(), context);
        // Each p element is fed to the comparison as it is read; p holds untyped text, so "7.0" is
        // compared as a number and equals 7 at the second p.
        wm.addWatch(new Trigger(element("p"), eq, context), true);
        // stream must return false, so the run does not reach its normal end once the result is
        // known; true is the only result delivered.
        assertFalse(stream("<r><p>3</p><p>7.0</p><p>x</p></r>"));
        assertEquals(List.of(BooleanValue.TRUE), results);
    }

    /** Feed atomic values one by one; the feed must stop the stream at the item that decides */
    void decides(ItemFeed feed, int decidingItem, BooleanValue result, Item... items) throws XPathException {
        // A Terminator is passed at open; the deciding append must throw QuitParsingException,
        // which is how the feed stops the stream.
        feed.open(new Terminator());
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            // decidingItem counts from 1, so 0 means no item decides; nothing is appended after
            // the deciding item.
            if (i + 1 == decidingItem) {
                assertThrows(QuitParsingException.class, () -> feed.append(item));
                break;
            }
            feed.append(item);
        }
        // With no deciding item the result is known only at the end, so close() must deliver it;
        // each call here that passes 0 expects false.
        if (decidingItem == 0) {
            feed.close();
        }
        assertEquals(List.of(result), results);
        // results is shared by every call, so it is emptied before the next case.
        results.clear();
    }

    @Test
    void comparisonsStopWhenTheResultIsKnown() throws XPathException {
        Item three = new Int64Value(3);
        // some streamed item differs from some grounded one: only once the 4 arrives
        decides(new GeneralComparisonInequalityFeed(wm, streamed(OperatorSymbol.NE, 3, 3), 0, results(), context),
                3, BooleanValue.TRUE, three, three, new Int64Value(4), three);
        // untyped streamed values are compared as numbers: 10 and 10.0 equal 10, 25.5 does not
        decides(new GeneralComparisonInequalityFeed(wm, streamed(OperatorSymbol.NE, 10), 0, results(), context),
                3, BooleanValue.TRUE, new UntypedAtomicValue("10"), new UntypedAtomicValue("10.0"), new UntypedAtomicValue("25.5"));
        // stream < (5, 9): 7 is below the maximum
        decides(new GeneralComparisonMinimaxFeed(wm, streamed(OperatorSymbol.LT, 5, 9), 0, results(), context),
                2, BooleanValue.TRUE, new Int64Value(12), new Int64Value(7), new Int64Value(1));
        // (5, 9) > stream, the streamed operand on the right: the operator is inverted
        GeneralComparison gt = new GeneralComparison(values(5, 9), OperatorSymbol.GT, new ContextItemExpression());
        // Operand index 1 marks the streamed side; read as stream < (5, 9), 9 is not below the
        // maximum 9 but 8 is, so the second item decides.
        decides(new GeneralComparisonMinimaxFeed(wm, gt, 1, results(), context),
                2, BooleanValue.TRUE, new Int64Value(9), new Int64Value(8));
        // no streamed value is below the maximum, or equal to a grounded one: false at the end
        decides(new GeneralComparisonMinimaxFeed(wm, streamed(OperatorSymbol.LT, 5, 9), 0, results(), context),
                0, BooleanValue.FALSE, new Int64Value(9), new Int64Value(12));
        // untyped grounded values are cast to xs:double: 500 < "1e3"; none is a number, so 500 < "x" is false
        GeneralComparison untyped = new GeneralComparison(new ContextItemExpression(), OperatorSymbol.LT,
                Literal.makeLiteral(new UntypedAtomicValue("1e3")));
        // 500 < 1000 already holds for the first item, so item 1 decides.
        decides(new GeneralComparisonMinimaxFeed(wm, untyped, 0, results(), context), 1, BooleanValue.TRUE, new Int64Value(500));
        untyped = new GeneralComparison(new ContextItemExpression(), OperatorSymbol.LT, Literal.makeLiteral(new UntypedAtomicValue("x")));
        decides(new GeneralComparisonMinimaxFeed(wm, untyped, 0, results(), context), 0, BooleanValue.FALSE, new Int64Value(500));
        // 3 and 4 both differ from 5, so equality stays undecided until close gives false.
        decides(new GeneralComparisonEqualityFeed(wm, streamed(OperatorSymbol.EQUALS, 5), 0, results(), context),
                0, BooleanValue.FALSE, three, new Int64Value(4));
    }

    @Test
    void aStringIsNotComparedWithANumber() throws XPathException {
        ItemFeed eq = new GeneralComparisonEqualityFeed(wm, streamed(OperatorSymbol.EQUALS, 5), 0, results(), context);
        eq.open(new Terminator());
        // The streamed string "5" against the integer 5 is a type error, XPTY0004, thrown by
        // append itself instead of a false result.
        assertEquals("XPTY0004", assertThrows(XPathException.class, () -> eq.append(new StringValue("5"))).getErrorCodeLocalPart());
    }
}
