/*
 * Checks how accumulators are computed while a document streams, using a sum that adds each item
 * element's n attribute to the running value. sum builds the accumulator with its one rule either
 * in the pre-descent phase or, when capturing, in the post-descent phase. before builds a feed
 * that, at each item the trigger selects, asks the watch manager's accumulator watch for the
 * pre-descent value and records it. The tests trace the recorded values for both phases and check
 * that a failing rule stops the stream with the rule's message.
 */
package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.StreamTestBase;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.accum.AccumulatorRule;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.value.Int64Value;

class AccumulatorWatchTest extends StreamTestBase {

    /** $value + @n, or an error where the item has no n */
    static class AddN extends Expression {
        @Override
        public SequenceIterator iterate(XPathContext c) throws XPathException {
            // The context item is the matched item element; a missing n gives the error with
            // message "no n" and code XPTY0004 that the third test expects.
            String n = ((NodeInfo) c.getContextItem()).getAttributeValue(NamespaceUri.NULL, "n");
            if (n == null) {
                throw new XPathException("no n", "XPTY0004");
            }
            // Slot 0 of the rule's stack frame holds the running value, $value; n must be an
            // integer that parseLong accepts.
            long value = ((Int64Value) c.getStackFrame().getStackFrameValues()[0].head()).longValue();
            return new Int64Value(value + Long.parseLong(n)).iterate();
        }
    }

    /** accumulator sum: initial value 0, rule for item: $value + @n; a capturing rule runs after descent, on a snapshot */
    Accumulator sum(boolean capturing) {
        // The rule matches item elements only, and its one-slot SlotManager holds $value;
        // capturing is passed for both boolean arguments of AccumulatorRule.
        Rule rule = new Rule(element("item"), new AccumulatorRule(new AddN(), new SlotManager(1), capturing, capturing));
        SimpleMode rules = new SimpleMode() {
            @Override
            public Rule getRule(Item item, XPathContext c) throws XPathException {
                // Returns the single rule only for nodes it matches, and null for any other node,
                // such as x or list.
                return rule.matches(item, c) ? rule : null;
            }
        };
        return new Accumulator() {
            @Override
            public Expression getInitialValueExpression() {
                return Literal.makeLiteral(new Int64Value(0));
            }

            @Override
            public SlotManager getSlotManagerForInitialValueExpression() {
                return new SlotManager(0);
            }

            @Override
            public SimpleMode getPreDescentRules() {
                // Exactly one phase gets the rule and the other gets an empty SimpleMode, so each
                // item changes the value once, at its start or at its end.
                return capturing ? new SimpleMode() : rules;
            }

            @Override
            public SimpleMode getPostDescentRules() {
                return capturing ? rules : new SimpleMode();
            }
        };
    }

    final Accumulator sum = sum(false);

    /** Records accumulator-before() for each selected node */
    ItemFeed before(Accumulator sum) {
        return new ItemFeed(results(), context) {
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location location) throws XPathException {
                // The watch is looked up by the same Accumulator instance that was registered, so
                // the feed must be built with that instance.
                AccumulatorWatch watch = wm.getMultiAccumulatorWatch().getAccumulatorMap().get(sum);
                results.add(watch.getPreDescentValue(node).head());
                return null;
            }
        };
    }

    @Test
    void accumulatorIsComputedOverTheStream() throws XPathException {
        // The accumulator is registered with the watch manager before streaming, so before() can
        // find its watch.
        AccumulatorRegistryEE.registerSelectedAccumulators(wm, Set.of(sum));
        wm.addWatch(new Trigger(element("item"), before(sum), context), true);
        // Pre-descent values include the item's own rule: 0+2=2 at the first item, x is not
        // matched and leaves 2, 2+5=7 at the second, then the nested item gives 7+1=8.
        assertTrue(stream("<list><item n='2'/><x n='9'/><item n='5'><item n='1'/></item></list>"));
        assertEquals(List.of(new Int64Value(2), new Int64Value(7), new Int64Value(8)), results);
    }

    @Test
    void aCapturingRuleIsAppliedAfterTheElement() throws XPathException {
        Accumulator captured = sum(true);
        AccumulatorRegistryEE.registerSelectedAccumulators(wm, Set.of(captured));
        wm.addWatch(new Trigger(element("item"), before(captured), context), true);
        // Post-descent, the value before an item excludes it and its descendants: 0 before the
        // first, 2 before the second and before its child, and 2+1+5=8 before the last.
        assertTrue(stream("<list><item n='2'/><item n='5'><item n='1'/></item><item n='3'/></list>"));
        assertEquals(List.of(new Int64Value(0), new Int64Value(2), new Int64Value(2), new Int64Value(8)), results);
    }

    @Test
    void aFailingRuleIsReportedWhenTheValueIsAsked() throws XPathException {
        AccumulatorRegistryEE.registerSelectedAccumulators(wm, Set.of(sum));
        wm.addWatch(new Trigger(element("item"), before(sum), context), true);
        // The second item lacks n, so the stream fails with the rule's own message, and only the
        // first item's value, 1, was recorded.
        assertEquals("no n", assertThrows(XPathException.class, () -> stream("<list><item n='1'/><item/></list>")).getMessage());
        assertEquals(List.of(new Int64Value(1)), results);
    }
}
