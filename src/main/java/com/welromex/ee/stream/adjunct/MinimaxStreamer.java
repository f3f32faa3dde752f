/*
 * Computes min() or max() over a streamed sequence by feeding its first argument, item by item,
 * into a feed that keeps only the best value seen so far. The feed's open resets its state and
 * reads whether NaN is to be ignored, append converts, checks and compares each atomic item, and
 * close applies numeric promotion to the winner and emits it. For max the comparer is reversed, so
 * the same min field tracks the largest value. Errors are reported through dynamicError, and once
 * a failure is recorded close passes nothing on.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.AtomicItemFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.DescendingComparer;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.CollatingFunctionFree;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;

/**
 * Streamer for the min() and max() functions
 */

public class MinimaxStreamer extends StreamingAdjunct implements FeedMaker {

    @Override
    public FeedMaker getFeedMaker(int paramNr) throws XPathException {
        // Only argument 0, the input sequence, is consumed by MinimaxFeed; any other argument,
        // such as a collation, goes through the default feed maker.
        return paramNr == 0 ? this : getDefaultFeedMaker(paramNr);
    }

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // Each call builds a new feed, so the running state below belongs to one evaluation.
        return new MinimaxFeed(getExpression(), out, context);
    }

    private static class MinimaxFeed extends AtomicItemFeed {
        /**
         * Best value so far: the smallest under atomicComparer, which for max is a descending
         * comparer, so it then holds the largest; null until the first accepted item.
         */
        private AtomicValue min;
        /**
         * Built when the second accepted item arrives and then reused; with fewer than two
         * accepted items it is never built, so the collation argument is then not evaluated.
         */
        private AtomicComparer atomicComparer;
        /**
         * Set by a double or untyped input, even one later skipped as an ignored NaN, and forces a
         * double result in close.
         */
        private boolean foundDouble;
        private boolean foundFloat;
        /**
         * Set when a NaN is kept; close then replaces the result with NaN.
         */
        private boolean foundNaN;
        /**
         * Union of the UTypes of the accepted items, from which close picks the widest numeric
         * type.
         */
        private UType typesEncountered;
        private boolean ignoreNaN;

        public MinimaxFeed(Expression expr, ItemFeed result, XPathContext context) {
            super(expr, result, context);
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            SystemFunctionCall call = (SystemFunctionCall) getExpression();
            SystemFunction fn = call.getTargetFunction();
            // NaN items are skipped only when the target is a Minimax whose isIgnoreNaN is set;
            // for any other target NaN is kept.
            ignoreNaN = fn instanceof Minimax && ((Minimax)call.getTargetFunction()).isIgnoreNaN();
            // Clearing the candidate and the flags lets a feed that is opened again start without
            // values from an earlier evaluation.
            min = null;
            foundDouble = false;
            foundFloat = false;
            foundNaN = false;
            typesEncountered = UType.VOID;
            getResultFeed().open(terminator);
        }

        @Override
        public void append(Item item) throws XPathException {
            // After a recorded failure, later items are ignored entirely.
            if (!hasFailed()) {
                AtomicValue value = (AtomicValue) item;
                getContext().getConfiguration().getTypeHierarchy();
                // Untyped values are parsed with the configuration's string-to-double rules:
                // untyped "12" becomes the double 12 and marks the result as double, while "abc"
                // raises FORG0001 and the item is dropped.
                if (value.isUntypedAtomic()) {
                    // presume untyped atomic values are numeric
                    try {
                        StringToDouble converter = getContext()
                                .getConfiguration()
                                .getConversionRules().getStringToDoubleConverter();
                        value = new DoubleValue(converter.stringToNumber(value.getUnicodeStringValue()));
                        foundDouble = true;
                    } catch (NumberFormatException err) {
                        dynamicError(new XPathException(
                                "Failure converting " +
                                        Err.wrap(value.getUnicodeStringValue()) +
                                        " to a number").withErrorCode("FORG0001").withXPathContext(getContext()));
                        return;
                    }
                } else {
                    // Typed double and float inputs are flagged so close can promote the result
                    // even when the winner has a narrower type.
                    if (value instanceof DoubleValue) {
                        foundDouble = true;
                    } else if (value instanceof FloatValue) {
                        foundFloat = true;
                    }
                }
                // A NaN bypasses the ordered-type check; it is either dropped here or remembered
                // and then still compared below like any other value.
                if (value.isNaN()) {
                    if (ignoreNaN) {
                        return;
                    } else {
                        foundNaN = true;
                    }
                } else if (!value.getPrimitiveType().isOrdered(false)) {
                    XPathException de = new XPathException("Type " + value.getPrimitiveType() + " is not an ordered type").withErrorCode("FORG0006").withXPathContext(getContext());
                    de.setIsTypeError(true);
                    dynamicError(de);
                    return;
                }
                // The first accepted value becomes the candidate without any comparison.
                if (min == null) {
                    min = value;
                    typesEncountered = value.getUType();
                } else {
                    // A target that is not a Minimax must be a collating function whose last
                    // argument names the collation at run time; max is then recognised by the
                    // function's local name.
                    if (atomicComparer == null) {
                        // set up lazily, when the first comparison is needed
                        SystemFunctionCall call = (SystemFunctionCall) getExpression();
                        SystemFunction targetFunction = call.getTargetFunction();
                        boolean isMax = false;
                        if (targetFunction instanceof Minimax) {
                            atomicComparer = ((Minimax) targetFunction).getAtomicComparer(getContext());
                            isMax = targetFunction instanceof Minimax.Max;
                        } else {
                            assert targetFunction instanceof CollatingFunctionFree;
                            Expression collationArg = call.getArg(call.getArity() - 1);
                            String collationName = collationArg.evaluateAsString(getContext()).toString();
                            StringCollator collator = getContext().getConfiguration().getCollation(collationName);
                            if (collator == null) {
                                dynamicError(new XPathException("Unknown collation " + collationName, "FOCH0002"));
                            }
                            int version = getExpression().getRetainedStaticContext().getPackageData().getHostLanguageVersion();
                            atomicComparer = new GenericAtomicComparer(collator, version, getContext());
                            isMax = targetFunction.getFunctionName().getLocalPart().equals("max");
                        }
                        // DescendingComparer inverts the order, so the "< 0" test below picks the
                        // larger value for max.
                        if (isMax) {
                            atomicComparer = new DescendingComparer(atomicComparer);
                        }
                    }
                    // Recorded before comparing, so an item whose comparison fails still widens
                    // the type union.
                    typesEncountered = typesEncountered.union(value.getUType());
                    try {
                        // A new value replaces the candidate only when it sorts strictly first, so
                        // among equal values the earliest stays; min over 3, 1, 1 keeps the first
                        // 1.
                        if (atomicComparer.compareAtomicValues(value, min) < 0) {
                            min = value;
                        }
                    } catch (ClassCastException err) {
                        XPathException de = new XPathException("Cannot compare " +
                                min.getItemType() + " with " + value.getItemType()).withErrorCode("FORG0006").withXPathContext(getContext());
                        de.setIsTypeError(true);
                        dynamicError(de);
                    }
                }
            }
        }

        @Override
        public void close() throws XPathException {
            if (!hasFailed()) {
                // An empty input leaves min null, so nothing is appended and only the close is
                // passed on, giving an empty result.
                if (min != null) {
                    if (foundNaN) {
                        // Any kept NaN makes the result NaN, starting as a float and widened to
                        // double below when a double was seen.
                        min = FloatValue.NaN;
                    }
                    ConversionRules rules = getContext().getConfiguration().getConversionRules();
                    // For example, max over the integer 3 and the double 2.5e0 keeps 3 as the
                    // winner, and since foundDouble is set it is emitted as the double 3.0e0.
                    if (foundDouble) {
                        // a double (or untyped value converted to double) was found, so the result is a double
                        if (!(min instanceof DoubleValue)) {
                            min = Converter.convert(min, (BuiltInAtomicType) BuiltInAtomicType.DOUBLE, rules);
                        }
                    } else if (foundFloat) {
                        if (!(min instanceof FloatValue)) {
                            min = Converter.convert(min, (BuiltInAtomicType) BuiltInAtomicType.FLOAT, rules);
                        }
                    }
                    // but it also could be that some values are double and some are float/decimal/integer, which
                    // makes the result double
                    if (typesEncountered.overlaps(UType.DOUBLE)) {
                        // The first matching branch decides the final type, with double taking
                        // precedence over float and float over decimal.
                        min = Converter.convert(min, (BuiltInAtomicType) BuiltInAtomicType.DOUBLE, rules);
                    } else if (typesEncountered.overlaps(UType.FLOAT)) {
                        min = Converter.convert(min, (BuiltInAtomicType) BuiltInAtomicType.FLOAT, rules);
                    } else if (typesEncountered.overlaps(UType.DECIMAL)) {
                        min = Converter.convert(min, (BuiltInAtomicType) BuiltInAtomicType.DECIMAL, rules);
                    }

                    getNextOutputter().append(min);
                }
                // The downstream feed is closed only when no failure has been recorded.
                getNextOutputter().close();
            }
        }

    }
}
