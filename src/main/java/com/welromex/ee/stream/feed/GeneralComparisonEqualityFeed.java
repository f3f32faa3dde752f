package com.welromex.ee.stream.feed;

import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * Stream filter that implements general comparisons using the "=" operator, where one operand is streamed.
 * The result is true if some item in the streamed operand is equal to some value in the unstreamed operand.
 * If an early exit is allowed, it is taken as soon as the result is known. Note that the items in the streamed
 * operand must be atomic values (atomization).
 */
public class GeneralComparisonEqualityFeed extends AtomicItemFeed {
    /**
     * The watch manager determines whether an early exit is allowed.
     */
    private WatchManager watchManager;
    /**
     * All match keys are built with this collator, so string equality follows the comparison's
     * collation.
     */
    private final StringCollator collator;
    /**
     * Match keys of the values in the unstreamed operand, indexed by the fingerprint of their
     * primitive type (numeric values are indexed as xs:double).
     */
    private IntHashMap<Set<AtomicMatchKey>> lookupTable;
    /**
     * This holds all the untyped values we encounter in the unstreamed operand. We need these in order to
     * convert them to the types of the streamed items when comparing for equality. (We add these
     * untyped values to the hashmap too).
     */
    private List<StringValue> untypedValues;
    /**
     * Terminator status flag for the case where an early exit is an option.
     */
    private boolean done = false;
    private final Expression pullOperand;
    private final int implicitTimezone;
    /**
     * Close-status flag to stop further propagation of close events.
     */
    private boolean closed;

    /**
     * Creates a new instance of the filter.
     *
     * @param watchManager       the watch manager that determines whether an early exit is allowed.
     * @param expr               the general comparison expression being evaluated.
     * @param pushedArg          either 0 or 1, depending on which of the comparison operands is being pushed
     * @param result             the result feed.
     * @param context            the dynamic evaluation context
     */
    public GeneralComparisonEqualityFeed(WatchManager watchManager, Expression expr, int pushedArg, ItemFeed result,
                                         XPathContext context) {
        super(expr, result, context);
        this.watchManager = watchManager;
        GeneralComparison gc = (GeneralComparison) getExpression();
        collator = gc.getStringCollator();
        // pushedArg 0 means the left operand is streamed, so the right one is pulled, and vice
        // versa.
        pullOperand = pushedArg == 0 ? gc.getRhsExpression() : gc.getLhsExpression();
        implicitTimezone = context.getImplicitTimezone();
    }

    @Override
    public void open(Terminator terminator) throws XPathException {
        super.open(terminator);
        // Reset so a reopened feed re-reads the unstreamed operand on its first item.
        done = false;
        closed = false;
        lookupTable = null;
    }

    /**
     * This method compares a pushed item value against the values in the unstreamed operand. To make the comparison
     * more efficient, the unstreamed values are stored indexed by their equivalent primitive type. Note these values
     * are atomic values. Values of a further primitive type are indexed when a streamed item of that type is first
     * encountered. If there are any untyped items in the unstreamed operand, then the untyped values are remembered
     * so that they can be converted to the primitive types of the values from the streamed operand. The index is
     * built at point (1) in the method.
     * <p>
     * If the unstreamed operand turns out to be empty, false is appended as the result.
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
            AtomicMatchKey k1 = next.getXPathMatchKey(collator, implicitTimezone, 31);
            BuiltInAtomicType matchType;
            // Every numeric type is indexed under xs:double, so that numeric values of different
            // types share one set.
            if (next instanceof NumericValue) {
                matchType = BuiltInAtomicType.DOUBLE;
            } else {
                matchType = ((AtomicValue) item).getPrimitiveType();
            }
            // A null table means the unstreamed operand has not been read yet. It is also nulled
            // once a true result is reported.
            if (lookupTable == null) {
                // do this the first time we get an item from the stream (1)
                lookupTable = new IntHashMap<>(4);
                untypedValues = new ArrayList<>(4);
                Set<AtomicMatchKey> strings = new HashSet<>(10);
                // The xs:untypedAtomic set always exists, so a streamed untyped item always finds
                // its own set when it is looked up.
                lookupTable.put(StandardNames.XS_UNTYPED_ATOMIC, strings);
                Set<AtomicMatchKey> typed = null;
                if (!next.isUntypedAtomic()) {
                    // if the first value from the stream is typed, create a hashset for that type
                    typed = new HashSet<>(10);
                    lookupTable.put(matchType.getFingerprint(), typed);
                }
                // scan all the values from the unstreamed operand
                SequenceIterator comparand = pullOperand.iterate(context);
                AtomicValue val;
                while ((val = (AtomicValue) comparand.next()) != null) {
                    if (val.isUntypedAtomic()) {
                        // Untyped values are kept so they can be converted when a streamed item of
                        // a new primitive type arrives later.
                        untypedValues.add((StringValue) val);
                        // we are adding xs:string equivalents for untyped values, but using the untyped equivalent
                        // for the streamed item. This works because untyped equivalent of a value of type a
                        // compared to xs:string type is the same as untyped-equivalent to untyped-equivalent in type a.
                        strings.add(((StringValue) val).getXPathMatchKey(collator, implicitTimezone, 31));
                        if (typed != null) {
                            AtomicValue cval = Converter.convert(val, matchType, rules);
                            typed.add(cval.getXPathMatchKey(collator, implicitTimezone, 31));
                            if (matchType != BuiltInAtomicType.UNTYPED_ATOMIC) {
                                strings.add(val.getXPathMatchKey(collator, implicitTimezone, 31));
                            }
                        }

                    } else {
                        BuiltInAtomicType prim;
                        if (val instanceof NumericValue) {
                            prim = BuiltInAtomicType.DOUBLE;
                        } else {
                            prim = val.getPrimitiveType();
                        }
                        Set<AtomicMatchKey> keys = lookupTable.get(prim.getFingerprint());
                        if (keys == null) {
                            keys = new HashSet<>(10);
                            lookupTable.put(prim.getFingerprint(), keys);
                        }
                        keys.add(val.getXPathMatchKey(collator, implicitTimezone, 31));
                    }
                }
                // After the scan, each untyped value is added to every type's set, including sets
                // created for typed unstreamed values. This lets a streamed value of that type
                // match an untyped comparand. Sets ignore duplicates, so keys already added for
                // the first item's type during the scan cost nothing.
                for (StringValue untypedVal : untypedValues) {
                    IntIterator types = lookupTable.keyIterator();
                    while (types.hasNext()) {
                        int type = types.next();
                        Set<AtomicMatchKey> keys = lookupTable.get(type);
                        BuiltInAtomicType atomicType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                        keys.add(Converter.convert(untypedVal, atomicType, rules)
                                .getXPathMatchKey(collator, implicitTimezone, 31));
                    }
                }
                if (lookupTable.size() == 0 && untypedValues.isEmpty()) {
                    Outputter out = getNextOutputter();
                    done = true;
                    out.append(BooleanValue.FALSE);
                    lookupTable = null;
                    if (watchManager.allowsEarlyExit()) {
                        closed = true;
                        out.close();
                        getTerminator().terminate();
                    }
                }
            } else {
                // we've seen items from the stream before...
                Set<AtomicMatchKey> typed = lookupTable.get(matchType.getFingerprint());
                if (typed == null) {
                    // first occurrence of values of this type; index them.
                    typed = new HashSet<>(10);
                    lookupTable.put(matchType.getFingerprint(), typed);
                    for (StringValue val : untypedValues) {
                        AtomicValue cval = Converter.convert(val, matchType, rules);
                        typed.add(cval.getXPathMatchKey(collator, implicitTimezone, 31));
                    }
                }
            }
            // Never null here: the set for the first item's type and for each later new type is
            // created above, and untyped items use the untyped set.
            Set<AtomicMatchKey> lookup = lookupTable.get(matchType.getFingerprint());
            // The actual test for equality. Look up the input value in the hashmap of values from the
            // unstreamed operand, and see whether we find a match
            if (next.isUntypedAtomic()) {
                // testing equality of a streamed untyped value against values in the unstreamed operand.
                IntIterator types = lookupTable.keyIterator();
                while (types.hasNext() && !done) {
                    final int t = types.next();
                    AtomicValue converted = Converter.convert(next, (AtomicType) BuiltInType.getSchemaType(t), rules);
                    lookup = lookupTable.get(t);
                    if (lookup != null) {
                        testValue(lookup, converted.getXPathMatchKey(collator, implicitTimezone, 31));
                    }
                }
            } else {
                // testing equality of a streamed typed value
                IntIterator types = lookupTable.keyIterator();
                while (types.hasNext() && !done) {
                    final int t = types.next();
                    // Untyped unstreamed values were already converted into the set for the
                    // streamed value's type.
                    if (t == StandardNames.XS_UNTYPED_ATOMIC) {
                        // untyped-atomic comparison semantics: convert to type of streamed value.
                        // (this has been done in advance)
                        continue;
                    }
                    BuiltInAtomicType u = (BuiltInAtomicType) BuiltInType.getSchemaType(t);
                    // Every indexed type is checked before the lookup. A non-comparable unstreamed
                    // type therefore raises XPTY0004 even when a matching key also exists.
                    if (matchType != u && !Type.isGuaranteedComparable(matchType, u, false)) {
                        throw new XPathException("Comparison between " +
                                matchType.getDisplayName() + " and " +
                                u.getDisplayName() + " is not allowed",
                                "XPTY0004", getExpression().getLocation());
                    }
                }
                testValue(lookup, k1);
            }
        }
    }

    /**
     * Test whether the key is present in the lookup set; if so, report a true result
     *
     * @param lookup the hashset where we look for a match
     * @param k      the value we are looking for
     * @throws XPathException if any error occurs
     */
    private void testValue(Set<AtomicMatchKey> lookup, AtomicMatchKey k) throws XPathException {
        Outputter out = getNextOutputter();
        // On a match the table is released. With early exit the outputter is closed here and
        // closed is set, so close() does not close it again.
        if (lookup.contains(k)) {
            done = true;
            out.append(BooleanValue.TRUE);
            lookupTable = null;
            if (watchManager.allowsEarlyExit()) {
                closed = true;
                out.close();
                getTerminator().terminate();
            }
        }
    }

    @Override
    public void close() throws XPathException {
        // No match by the end of the stream gives false. This includes an empty stream, where
        // append was never called.
        if (!done) {
            getNextOutputter().append(BooleanValue.FALSE);
        }
        // closed is set only when an early exit has already closed the outputter.
        if (!closed) {
            super.close();
            lookupTable = null; // to release memory
        }
    }
}
