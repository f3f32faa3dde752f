package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.OperatorInfo;
import net.sf.saxon.expr.parser.OperatorSymbol;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.NumericComparer;
import net.sf.saxon.expr.sort.NumericComparer11;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringToDouble11;

/**
 * Stream filter that implements general comparisons using the "&lt;", "&lt;=", "&gt;" or "&gt;=" operator, where
 * one operand is streamed. The result is true if some item in the streamed operand satisfies
 * the comparison with some value in the unstreamed operand. For numeric values only the minimum and maximum of
 * the unstreamed operand are needed; other values are compared with every unstreamed value.
 * If an early exit is allowed, it is taken as soon as the result is known. Note that the items in the streamed
 * operand must be atomic values (atomization).
 */
public class GeneralComparisonMinimaxFeed extends AtomicItemFeed {
    /**
     * The watch manager determines whether an early exit is allowed.
     */
    private WatchManager watchManager;
    private AtomicComparer comparer;
    private List<AtomicValue> unstreamedValues;
    private NumericValue minUnstreamedNumeric;
    private NumericValue maxUnstreamedNumeric;
    private OperatorSymbol operator;
    /**
     * Terminator status flag for the case where an early exit is an option.
     */
    private boolean done = false;
    /**
     * Close-status flag to stop further propagation of close events.
     */
    private boolean closed = false;
    private final Expression pullOperand;
    /**
     * Maps a comparer result to the operator's outcome. Used for non-numeric comparisons.
     */
    private Predicate<Integer> predicate;

    /**
     * Creates a new instance of the filter.
     *
     * @param watchManager       the watch manager that determines whether an early exit is allowed.
     * @param expr               the general comparison expression being evaluated.
     * @param pushedArg          either 0 or 1, depending on which of the comparison operands is being pushed
     * @param result             the result feed.
     * @param context            the dynamic evaluation context
     */
    public GeneralComparisonMinimaxFeed(WatchManager watchManager, Expression expr, int pushedArg, ItemFeed result,
                                        XPathContext context) {
        super(expr, result, context);
        this.watchManager = watchManager;
        GeneralComparison gc = (GeneralComparison) getExpression();
        comparer = gc.getAtomicComparer();
        operator = gc.getSingletonOperator();
        // Example: with the right operand streamed, "$x < stream" is treated as "stream > $x".
        if (pushedArg == 1) {
            // invert the operator so that the streamed value is always the left-hand operand
            operator = OperatorInfo.inverse(operator);
        }
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        predicate = makeTest(operator);
    }

    /**
     * Make a predicate for testing the result of a comparison
     * @param operator the operator to be used for the comparison
     * @return the predicate
     * @throws IllegalArgumentException if the operator is not FLT, FLE, FGT, FGE
     */
    private static Predicate<Integer> makeTest(OperatorSymbol operator) {
        switch (operator) {
            case FLT:
                return i -> i < 0;
            case FLE:
                return i -> i <= 0;
            case FGT:
                return i -> i > 0;
            case FGE:
                return i -> i >= 0;
            default:
                // Only the four ordering operators are supported, so construction fails for any
                // other operator.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        done = false;
        closed = false;
        unstreamedValues = null;
        minUnstreamedNumeric = null;
        maxUnstreamedNumeric = null;
    }

    /**
     * This method compares a pushed item value against the values in the unstreamed operand. To make the comparison
     * more efficient, the extremes of the numeric unstreamed values are stored in the minUnstreamedNumeric and
     * maxUnstreamedNumeric variables.
     * @param item the atomic value arriving from the stream
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public void append(Item item) throws XPathException {
        if (!done) {
            XPathContext context = getContext();
            // The unstreamed operand is read once, on the first streamed item.
            if (unstreamedValues == null) {
                unstreamedValues = new ArrayList<>();
                SequenceIterator unstreamed = pullOperand.iterate(context);
                Item it;
                while ((it = unstreamed.next()) != null) {
                    AtomicValue val = (AtomicValue) it;
                    // The value is stored before any numeric conversion, so non-numeric
                    // comparisons see the original untyped value.
                    unstreamedValues.add(val);
                    if (val.isUntypedAtomic()) {
                        // The string is converted as by a cast to xs:double, so for example "1e3"
                        // or "INF" affect the bounds. A string that cannot be converted stays
                        // untyped. A NaN result is ignored, so it cannot become an extreme.
                        try {
                            double d = StringToDouble11.getInstance().stringToNumber(val.getUnicodeStringValue());
                            if (!Double.isNaN(d)) {
                                val = new DoubleValue(d);
                            }
                        } catch (NumberFormatException e) {
                            // not a number: the value stays untyped
                        }
                    }
                    if (val instanceof NumericValue) {
                        // The first numeric value sets both bounds, so the bounds are either both
                        // null or both set.
                        if (minUnstreamedNumeric == null) {
                            minUnstreamedNumeric = (NumericValue) val;
                            maxUnstreamedNumeric = (NumericValue) val;
                        } else {
                            // Example: unstreamed (5, "2", 9) gives a minimum of 2 and a maximum
                            // of 9.
                            NumericComparer comp = NumericComparer11.getInstance();
                            if (comp.compareAtomicValues(val, minUnstreamedNumeric) < 0) {
                                minUnstreamedNumeric = (NumericValue) val;
                            }
                            if (comp.compareAtomicValues(val, maxUnstreamedNumeric) > 0) {
                                maxUnstreamedNumeric = (NumericValue) val;
                            }
                        }
                    }
                }
                // An empty unstreamed operand gives false on the first item. done then stops all
                // further work.
                if (unstreamedValues.isEmpty()) {
                    reportDone(false);
                    return;
                }
            }

            AtomicValue streamedVal = (AtomicValue)item;
            // A streamed untyped value is compared numerically, as xs:double, only when some
            // unstreamed value is numeric.
            if (streamedVal.isUntypedAtomic() && minUnstreamedNumeric != null) {
                streamedVal = new DoubleValue(StringToDouble11.getInstance().stringToNumber(streamedVal.getUnicodeStringValue()));
            }

            // One extreme is enough. "<" holds against some value exactly when it holds against
            // the maximum, and ">" exactly when it holds against the minimum. Example: unstreamed
            // (2, 9), streamed 5 with "<": 5 < 9, so true.
            if (streamedVal instanceof NumericValue) {
                // Without a numeric unstreamed value this item cannot satisfy the comparison.
                if (minUnstreamedNumeric == null) {
                    return;
                }
                // Numeric tests use this comparer rather than the expression's own comparer.
                NumericComparer comparer = NumericComparer11.getInstance();
                switch (operator) {
                    case FLT:
                        if (comparer.compareAtomicValues(streamedVal, maxUnstreamedNumeric) < 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    case FLE:
                        if (comparer.compareAtomicValues(streamedVal, maxUnstreamedNumeric) <= 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    case FGT:
                        if (comparer.compareAtomicValues(streamedVal, minUnstreamedNumeric) > 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    case FGE:
                        if (comparer.compareAtomicValues(streamedVal, minUnstreamedNumeric) >= 0) {
                            reportDone(true);
                            return;
                        }
                        break;
                    default:
                        throw new IllegalStateException();
                }
            } else {
                // A non-numeric streamed value is compared with every stored unstreamed value,
                // stopping at the first success.
                for (AtomicValue unstreamedVal : unstreamedValues) {
                    int comp = comparer.compareAtomicValues(streamedVal, unstreamedVal);
                    if (predicate.test(comp)) {
                        reportDone(true);
                        return;
                    }
                }
            }
        }
    }



    /**
     * Report that the processing of the input sequence is complete; output a result
     * based on whether a matching comparison was found.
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
            getNextOutputter().append(BooleanValue.FALSE);
        }
        if (!closed) {
            super.close();
            unstreamedValues = null;
            minUnstreamedNumeric = null;
            maxUnstreamedNumeric = null;
            done = false;
        }
    }
}
