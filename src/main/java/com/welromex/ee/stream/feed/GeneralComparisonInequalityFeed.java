package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Stream filter that implements general comparisons using the "!=" operator, where one operand is streamed.
 * The result is true if some item in the streamed operand is unequal to some value in the unstreamed operand.
 * If an early exit is allowed, it is taken as soon as the result is known. Note that the items in the streamed
 * operand must be atomic values (atomization).
 */
public class GeneralComparisonInequalityFeed extends AtomicItemFeed {
    /**
     * The watch manager determines whether an early exit is allowed.
     */
    private WatchManager watchManager;

    private final StringCollator collator;
    /**
     * This holds the "matchKey" value corresponding to the first streamed value. If the first streamed
     * value is untyped, the value itself is also retained in firstUntypedStreamed, and the key is that of
     * its conversion to unstreamedType once a typed unstreamed value is seen.
     */
    private AtomicMatchKey firstStreamed = null;
    /**
     * Kept so that a typed unstreamed value can also be compared against this value after
     * conversion.
     */
    private StringValue firstUntypedStreamed = null;
    /**
     * The type to which an untyped streamed value is converted: that of the typed unstreamed values,
     * xs:double for numbers.
     */
    private BuiltInAtomicType unstreamedType = null;
    /**
     * Terminator status flag for the case where an early exit is an option.
     */
    private boolean done = false;
    /**
     * Close-status flag to stop further propagation of close events.
     */
    private boolean closed = false;
    private final Expression pullOperand;
    private final int implicitTimezone;

    /**
     * Creates a new instance of the filter.
     *
     * @param watchManager       the watch manager that determines whether an early exit is allowed.
     * @param expr               the general comparison expression being evaluated.
     * @param pushedArg          either 0 or 1, depending on which of the comparison operands is being pushed
     * @param result             the result feed.
     * @param context            the dynamic evaluation context
     */
    public GeneralComparisonInequalityFeed(WatchManager watchManager, Expression expr, int pushedArg, ItemFeed result,
                                           XPathContext context) {
        super(expr, result, context);
        this.watchManager = watchManager;
        GeneralComparison gc = (GeneralComparison) getExpression();
        collator = gc.getStringCollator();
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        implicitTimezone = context.getImplicitTimezone();
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        done = false;
        closed = false;
        firstStreamed = null;
        firstUntypedStreamed = null;
        unstreamedType = null;
    }

    /**
     * This method compares a pushed item value against the values in the unstreamed operand. For the first
     * streamed item, the unstreamed operand is scanned and compared with it; if all the unstreamed values are
     * equal to it, any later streamed item that differs from the first one makes the result true.
     * <p>
     * If the unstreamed operand is empty, false is appended as the result.
     *
     * @param item the atomic value arriving from the stream
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();
            ConversionRules rules = context.getConfiguration().getConversionRules();
            AtomicValue next = (AtomicValue) item;
            AtomicMatchKey ks1 = next.getXPathMatchKey(collator, implicitTimezone, 31);
            BuiltInAtomicType matchType;
            if (next instanceof NumericValue) {
                matchType = BuiltInAtomicType.DOUBLE;
            } else {
                matchType = ((AtomicValue) item).getPrimitiveType();
            }
            // Only the first item triggers the scan. The result is true as soon as one unstreamed
            // value differs from it. If all are equal, any later item differing from the first
            // differs from every unstreamed value. Example: unstreamed (3, 3), stream 3 then 4:
            // the scan finds nothing, then 4 ≠ 3 gives true.
            if (firstStreamed == null) {
                firstStreamed = ks1;
                if (next.isUntypedAtomic()) {
                    firstUntypedStreamed = (StringValue) next;
                }
                // scan all the values from the unstreamed operand
                SequenceIterator comparand = pullOperand.iterate(context);
                // records whether there's any value in the comparand
                boolean existsUnstreamed = false;
                AtomicValue val;
                while ((val = (AtomicValue) comparand.next()) != null) {
                    existsUnstreamed = true;
                    // Comparability is checked before any conversion, so XPTY0004 wins even for a
                    // value that would have differed.
                    if (!Type.isGenerallyComparable(matchType, val.getPrimitiveType(), false)) {
                        comparand.close();
                        throw new XPathException("Comparison between " + matchType + " and "
                                + val.getPrimitiveType() + " is not allowed", "XPTY0004", getExpression().getLocation());
                    }
                    if (val.isUntypedAtomic()) {
                        // An untyped unstreamed value is converted to the streamed item's type
                        // before comparing.
                        AtomicValue cval = Converter.convert(val, matchType, rules);
                        AtomicMatchKey ku1 = cval.getXPathMatchKey(collator, implicitTimezone, 31);
                        if (ku1.equals(ks1)) {
                            continue;
                        }
                        comparand.close();
                        reportDone(true);
                    } else {
                        AtomicMatchKey ku2 = val.getXPathMatchKey(collator, implicitTimezone, 31);
                        unstreamedType = val instanceof NumericValue ? BuiltInAtomicType.DOUBLE : val.getPrimitiveType();
                        if (firstUntypedStreamed != null) {
                            // An untyped streamed value is converted to the unstreamed value's type
                            firstStreamed = Converter.convert(firstUntypedStreamed, unstreamedType, rules)
                                    .getXPathMatchKey(collator, implicitTimezone, 31);
                        }
                        if (!firstStreamed.equals(ku2)) {
                            comparand.close();
                            reportDone(true);
                        } else {
                            continue;
                        }
                    }
                    // Reached only after reportDone(true). Every path without a result continues
                    // to the next value.
                    break;
                }
                // An empty unstreamed operand makes the result false whatever the stream holds.
                if (!existsUnstreamed) {
                    reportDone(false);
                }
                // The first item has been fully handled by the scan and is never compared with
                // itself.
                return;
            }

            // Reached only when the unstreamed operand is non-empty and every value equals the
            // first item, so differing from the first item is enough.
            if (next.isUntypedAtomic() && unstreamedType != null) {
                ks1 = Converter.convert(next, unstreamedType, rules).getXPathMatchKey(collator, implicitTimezone, 31);
            }
            if (!ks1.equals(firstStreamed)) {
                reportDone(true);
            }
        }
    }

    /**
     * Report that the processing of the input sequence is complete; output a result
     * based on whether an inequality was found.
     *
     * @param result true if a matching event was found
     * @throws XPathException if any error occurs
     */
    private void reportDone(boolean result) throws XPathException {
        Outputter out = getNextOutputter();
        done = true;
        out.append(BooleanValue.get(result));
        if (watchManager.allowsEarlyExit()) {
            closed = true;
            out.close();
            getTerminator().terminate();
        }
    }

    @Override
    public void close() throws XPathException {
        if (!done) {
            // Reached when the stream was empty or every item equalled all unstreamed values.
            getNextOutputter().append(BooleanValue.FALSE);
        }
        if (!closed) {
            super.close();
            firstStreamed = null; // to release memory
            firstUntypedStreamed = null; // to release memory
        }
    }
}
