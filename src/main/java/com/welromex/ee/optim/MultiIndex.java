/*
 * Answers equality lookups against a fixed sequence by building hash indexes over it on first use
 * and reusing them on later lookups. findItems maps each search key to a target primitive type and
 * gets or builds the ValueIndex for that type through findIndex and buildIndex. It checks type
 * comparability, then gathers the zero-based positions of matching items into one set. The items
 * at those positions are returned either one by one or through SelectedItemsIterator. The indexes
 * accumulate in indexList for the life of this object, one per target type.
 */
package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastPositionFinder;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.tree.iter.LookaheadIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.z.IntArraySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.MonotonicIntSet;

/**
 * The Class MultiIndex represents a sequence with multiple indexes based on key type.
 */
public class MultiIndex {

    /**
     * The indexedValue represents the XPath sequence that the MultiIndex operates on.
     */
    private final GroundedValue indexedValue ;

    /**
     * The index list.
     */
    private final List<ValueIndex> indexList = new ArrayList<>(4) ;

    /**
     * Instantiates a new multi index,
     *
     * @param indexedValue the values
     */
    public MultiIndex(GroundedValue indexedValue) {

        // The sequence must stay unchanged while this object exists, because every index records
        // positions in it.
        this.indexedValue = indexedValue ;
    }

    /**
     * Evaluates the use expression once for every item in the sequence, with that item as the
     * context item. Each resulting atomic value is filed under its match key, so a lookup finds
     * every position whose use value equals the key.
     */
    private ValueIndex buildIndex(
            Expression use, BuiltInAtomicType untypedType, PrimitiveTypeTester tester,
            XPathContext context, StringCollator collator, int specVersion) throws XPathException {


        HashMap<AtomicMatchKey,MonotonicIntSet> index =
                new HashMap<AtomicMatchKey,MonotonicIntSet>(100) ;

        ValueIndex vi = new ValueIndex(untypedType, index) ;

        IntHashSet typesPresent = new IntHashSet(4);

        // A fresh context is used so that tracking focus over the indexed sequence does not move
        // the caller's context item.
        XPathContext c2 = context.newContext() ;

        FocusIterator iter = c2.trackFocus(indexedValue.iterate()) ;
        ConversionRules rules = context.getConfiguration().getConversionRules();
        // Untyped values in the sequence are converted to untypedType before they are keyed, so
        // that they match search keys of that type.
        StringConverter untypedConverter = untypedType.getStringConverter(rules);

        int implicitTimezone = context.getImplicitTimezone();
        // pos is the zero-based position of the item just returned by iter, because it rises in
        // step with each successful next().
        for (int pos = 0; iter.next() != null; pos++) {
            SequenceIterator vals = use.iterate(c2) ;
            AtomicValue val ;
            while ((val = (AtomicValue)vals.next()) != null) {
                AtomicValue val2 = val;
                if (val.isUntypedAtomic()) {
                    ConversionResult result = untypedConverter.convert(val);
                    if (result instanceof ValidationFailure) {
                        // cast of untypedAtomic value failed
                        String msg = "Failure converting untypedAtomic value to " + untypedType.getDisplayName() + " during comparison operation. " +
                                ((ValidationFailure) result).getMessage();
                        // A value that cannot be cast fails the whole build with FORG0001, so no
                        // partial index is ever added to indexList.
                        throw new XPathException(msg, "FORG0001").withXPathContext(context);
                    }
                    val2 = (AtomicValue) result;
                }
                // The comparability tester runs only the first time a converted primitive type is
                // seen. It is passed the type of the unconverted value, so an untyped value
                // reaches it as untypedAtomic.
                boolean added = typesPresent.add(val2.getPrimitiveType().getFingerprint());
                if (added) {
                    tester.test(val.getPrimitiveType());
                }

                AtomicMatchKey x = val2.getXPathMatchKey(collator, implicitTimezone, specVersion);
                MonotonicIntSet list = index.get(x);
                if (list == null) {
                    list = new MonotonicIntSet();
                    index.put(x, list);
                }
                // Positions arrive in ascending order because the outer loop walks the sequence
                // forward, which the monotonic set relies on. An item whose use value yields the
                // same key twice adds the same pos twice.
                list.add(pos);
            }
        }
        // The set of type fingerprints is stored in the compact array form, since it is only
        // iterated afterwards.
        vi.typesPresent = new IntArraySet(typesPresent);

        return vi ;
    }

    /**
     * Searches from the newest index to the oldest and returns the first whose conversion type
     * equals soughtType, or null if none exists.
     */
    private ValueIndex findIndex(BuiltInAtomicType soughtType) {
        for (int i=indexList.size()-1; i>=0; i--) {
            ValueIndex vi = indexList.get(i);
            if (vi.untypedType.equals(soughtType)) {
                return vi;
            }
        }
        return null;
    }

  /** Find items matching a key value.
    *
     * @param use expression that computes the search key
     * @param values iterator over the search keys
           * @param convertUntypedToOther set to true if untyped values are to be converted
           *        to the type of the other operand
           * @param collator collation to be used to compare the two keys
           * @param specVersion the host language version
     * @return an iterator over the matching items
     */

  public SequenceIterator findItems(Expression use, SequenceIterator values, boolean convertUntypedToOther,
                                    StringCollator collator, XPathContext context, int specVersion) throws XPathException {
      IntSet selectedItems = null ;
      ConversionRules rules = context.getConfiguration().getConversionRules();
      int implicitTimezone = context.getImplicitTimezone();
      AtomicValue value;
      // The positions found for each search key are unioned. For example, keys "a" and "b" indexed
      // at {0,3} and {3,5} select {0,3,5}.
      while ((value = (AtomicValue) values.next()) != null) {
          BuiltInAtomicType prim;
          // In a general comparison the index is chosen by the search key's own primitive type,
          // and untyped values in the sequence are cast to it. In a value comparison every lookup
          // uses the string index.
          if (convertUntypedToOther) {
              prim = value.getPrimitiveType();
              if (prim.equals(BuiltInAtomicType.INTEGER)) {
                  // integer search keys use the decimal index
                  prim = BuiltInAtomicType.DECIMAL;
              }
          } else {
              prim = BuiltInAtomicType.STRING;
          }
          final BuiltInAtomicType soughtType = value.getPrimitiveType();

          // A missing index is built once, and its tester checks each type found in the sequence
          // against this first search key. Later keys that reuse the index are checked in the else
          // branch instead.
          ValueIndex vi = findIndex(prim);
          if (vi == null) {
              final PrimitiveTypeTester tester;
              if (convertUntypedToOther) {
                  tester = type -> {
                      // Under general comparison, untypedAtomic on either side is always
                      // acceptable because it is cast before the comparison. Otherwise an
                      // incomparable pair raises XPTY0004 during the build.
                      if (!(type == BuiltInAtomicType.UNTYPED_ATOMIC || soughtType == BuiltInAtomicType.UNTYPED_ATOMIC)) {
                          // neither side is untypedAtomic: check that the types are comparable
                          boolean ok = Type.isGuaranteedComparable(type, soughtType, false);
                          if (!ok) {
                              String message = "General comparison: cannot compare " + type + " to " + soughtType;
                              throw new XPathException(message, "XPTY0004").asTypeError();
                          }
                      }
                  } ;
              } else {
                  // consider nodes in the index in a string context
                  tester = type -> {
                      // Under value comparison, untypedAtomic is treated as xs:string on both
                      // sides before the comparability check.
                      BuiltInAtomicType t0 = type;
                      if (type == BuiltInAtomicType.UNTYPED_ATOMIC) {
                          t0 = BuiltInAtomicType.STRING;
                      }
                      BuiltInAtomicType t1 = soughtType;
                      if (soughtType == BuiltInAtomicType.UNTYPED_ATOMIC) {
                          t1 = BuiltInAtomicType.STRING;
                      }
                      boolean ok = Type.isGuaranteedComparable(t0, t1, false);
                      if (!ok) {
                          String message = "Value comparison: cannot compare " + type + " to " + soughtType;
                          throw new XPathException(message, "XPTY0004").asTypeError();
                      }
                  };
              }
              vi = buildIndex(use, prim, tester, context, collator, specVersion) ;
              indexList.add(vi);
          } else {
              // An untyped search key is skipped here because it is converted to each type present
              // below. typesChecked records types already verified, so that each sought type is
              // checked against the index only once.
              if (!(soughtType == BuiltInAtomicType.UNTYPED_ATOMIC ||
                       vi.typesChecked.contains(soughtType.getFingerprint()))) {
                  IntIterator ii = vi.typesPresent.iterator();
                  while (ii.hasNext()) {
                      int type = ii.next();
                      BuiltInAtomicType indexedType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                      boolean ok = Type.isGuaranteedComparable(soughtType, indexedType, false);
                      if (!ok) {
                          String message = "Cannot compare " + indexedType + " to " + soughtType;
                          throw new XPathException(message, "XPTY0004").asTypeError();
                      }
                  }
                  vi.typesChecked.add(soughtType.getFingerprint());
              }
          }
          // An untyped search key is converted to every type present in the index and looked up
          // under each result. For example, "5" against an index holding decimals and strings
          // probes both 5 and "5".
          if (prim.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
              // convert the untyped search value to each type present in the index
              IntIterator ii = vi.typesPresent.iterator();
              while (ii.hasNext()) {
                  int type = ii.next();
                  BuiltInAtomicType requiredType = (BuiltInAtomicType) BuiltInType.getSchemaType(type);
                  AtomicValue conv = Converter.convert(value, requiredType, rules);
                  final IntSet list = vi.index.get(conv.getXPathMatchKey(collator, implicitTimezone, specVersion));
                  if (list != null) {
                      // The first match is copied rather than kept, so that the set stored in the
                      // index is not itself held as the result.
                      if (selectedItems == null) {
                          selectedItems = list.copy();
                      } else {
                          selectedItems = selectedItems.union(list);
                      }
                  }
              }
          } else {
              final IntSet list = vi.index.get(value.getXPathMatchKey(collator, implicitTimezone, specVersion));
              if (list != null) {
                  if (selectedItems == null) {
                      selectedItems = list.copy();
                  } else {
                      selectedItems = selectedItems.union(list);
                  }
              }
          }
      }

      // A null selectedItems means that no key matched, including the case where values was empty.
      if (selectedItems == null) {
          return EmptyIterator.INSTANCE;
      }
      int size = selectedItems.size();
      if (size == 0) {
          return EmptyIterator.INSTANCE;
      }
      // A single match returns that one item directly, without creating a SelectedItemsIterator.
      if (size == 1) {
          IntIterator it = selectedItems.iterator();
          if (it.hasNext()) {
              return singletonIterator(it.next());
          }
      }
      return new SelectedItemsIterator(indexedValue, selectedItems) ;
    }

    /**
     * pos is a zero-based position within indexedValue.
     */
    private SequenceIterator singletonIterator(int pos) throws XPathException {
        return SequenceTool.itemAt(indexedValue, pos).iterate() ;
    }

    @FunctionalInterface
    private interface PrimitiveTypeTester {
        void test(BuiltInAtomicType type) throws XPathException ;
    }

    /**
     * An index on the values of one use expression, for one type to which untyped values are converted.
     */
    private static class ValueIndex {

        /**
         * The type that untyped values in the sequence were converted to when this index was
         * built, and the key used by findIndex.
         */
        public BuiltInAtomicType untypedType ;

        /**
         * Fingerprints of the primitive types present in the index.
         */
        public IntSet typesPresent ;
        /**
         * Fingerprints of search-key types already found comparable with every type in
         * typesPresent.
         */
        public IntSet typesChecked ;
        /**
         * Maps the match key of each indexed value to the ascending positions of the items that
         * produced it.
         */
        public HashMap<AtomicMatchKey, MonotonicIntSet> index ;

        public ValueIndex(BuiltInAtomicType untypedType, HashMap<AtomicMatchKey, MonotonicIntSet> index) {
            this.untypedType = untypedType ;
            this.typesPresent = new IntArraySet() ;
            this.typesChecked = new IntArraySet() ;
            this.index = index ;
        }
    }
    /**
     * Returns the items of indexedValue at the selected positions, in the set's iteration order.
     * Its length is known in advance as the size of the selection.
     */
    public static class SelectedItemsIterator implements SequenceIterator, LastPositionFinder, LookaheadIterator {
        IntSet selection;
        IntIterator iter;
        /**
         * current holds the position of the item most recently returned by next().
         */
        int current = 0;
        GroundedValue indexedValue ;

        public SelectedItemsIterator(GroundedValue indexedValue, IntSet selection) {
            this.indexedValue = indexedValue ;
            this.selection = selection;
            this.iter = selection.iterator();
        }

        @Override
        public boolean supportsHasNext() {
            return true;
        }

        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public Item next() {
            if (iter.hasNext()) {
                current = iter.next();
                return SequenceTool.itemAt(indexedValue, current);
            } else {
                return null;
            }
        }

        @Override
        public boolean supportsGetLength() {
            return true;
        }

        @Override
        public int getLength() {
            return selection.size();
        }
    }


}
