package com.welromex.functions.qt4.pin;

import com.welromex.xsltextn.pedigree.DelegatingMapItem;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.functions.SimpleLazyFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Labeled map - a map item to which a label (a map) has been attached
 */
public class LabeledMapItem extends DelegatingMapItem implements LabeledItem {

    private final MapItem label;

    public LabeledMapItem(MapItem base, MapItem label) {
        super(base);
        this.label = label;
    }

    @Override
    public Item getSubject() {
        return getBaseItem();
    }

    /**
     * Make a pinned map item
     * @param base the item being pinned
    * @return the corresponding pinned item
     */

    public static LabeledMapItem makePinnedMapItem(MapItem base) {
        return new LabeledMapItem(base, LabelTool.PIN_LABEL);
    }

    /**
     * A missing key gives null, not an empty labeled value, so absence stays distinguishable.
     */
    @Override
    public GroundedValue get(AtomicValue key) {
        GroundedValue result = super.get(key);
        if (result == null) {
            return null;
        } else {
            return adaptValue(this, key, result);
        }
    }

    /**
     * List the key-value pairs present in the map
     * @return the key-value pairs in the map, in some arbitrary order
     */
    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        // Every value is relabeled each time the pairs are listed; nothing is cached.
        List<KeyValuePair> kvps = new ArrayList<>();
        for (KeyValuePair kvp : super.keyValuePairs()) {
            kvps.add(new KeyValuePair(kvp.key(), adaptValue(this, kvp.key(), kvp.value())));
        }
        return kvps;
    }

    @Override
    public MapItem remove(AtomicValue key) {
        // Returns the superclass result as is, without wrapping it in this map's label.
        return super.remove(key);
    }

    /**
     * Adapt a result of accessing a labeled map or array: attach to each item a navigation
     * label recording the parent, the key, the position, and functions giving the ancestors and path.
     * @param parent LabeledItem the map or array that's being accessed
     * @param key the key that was used to access it
     * @param base the sequence that's been found in the unlabeled variant of the parent
     * @return the same sequence, with each item carrying a navigation label
     */

    public static GroundedValue adaptValue(LabeledItem parent, AtomicValue key, GroundedValue base) {
        // Each item gets its 1-based position within the value, e.g. key "a" mapping to (x, y)
        // labels x with position 1 and y with position 2.
        List<Item> newItems = new ArrayList<>();
        int position = 0;
        for (Item baseItem : base.asIterable()) {
            // Any existing label is stripped so the navigation label replaces it.
            Item subject = baseItem instanceof LabeledItem ? ((LabeledItem) baseItem).getSubject() : baseItem;

            // The ancestors and path functions need the labeled item, which exists only after
            // addLabel, so they start empty here.
            ShapedMap label = new ShapedMap(
                    LabelTool.NAVIGATION_LABEL_SHAPE,
                    parent, key, Int64Value.makeIntegerValue(++position), EmptySequence.INSTANCE, EmptySequence.INSTANCE);
            Item adaptedItem = LabelTool.addLabel(subject, label);
            newItems.add(adaptedItem);
            // slots 3 and 4 of the shape hold the ancestors and path functions
            label.initialPut(3, makeAncestorsFunction(adaptedItem));
            label.initialPut(4, makePathFunction(adaptedItem));
        }
        return SequenceExtent.makeSequenceExtent(newItems);
    }

    /**
     * Make a function (present as metadata on a labeled item) that lists the ancestors of the labeled item
     * @param start the item whose ancestors are required
    * @return the function that obtains the ancestors (as a sequence with the nearest ancestor first)
     */

    private static FunctionItem makeAncestorsFunction(Item start) {
        return new SimpleLazyFunction(
                () -> {
                    List<Item> ancestors = new ArrayList<>();
                    Item child = start;
                    while (true) {
                        // Walks parent links with the nearest first. It ends at the first label
                        // with no parent, or at a parent that has no label. child's label must be
                        // non-null.
                        Item parent = (Item) child.getLabel().get(new StringValue("parent"));
                        if (parent == null || parent.getLabel() == null) {
                            break;
                        }
                        ancestors.add(parent);
                        child = parent;
                    }
                    return SequenceExtent.makeSequenceExtent(ancestors);
                },
                SequenceType.ANY_SEQUENCE
        ).withDescription("fn:label()?ancestors");
    }

    private static FunctionItem makePathFunction(Item start) {
        return new SimpleLazyFunction(
                () -> {
                    List<Item> path = new ArrayList<>();
                    Item descendant = start;
                    while (true) {
                        MapItem label = descendant.getLabel();
                        AtomicValue key = (AtomicValue) label.get(new StringValue("key"));
                        if (key == null) {
                            break;
                        }
                        // Keys are prepended, so the path runs from the top-most key down to this
                        // item, e.g. root?a?2 gives ("a", 2). The walk stops at a label with no
                        // key, such as the pin label.
                        path.add(0, key);
                        descendant = (Item) label.get(new StringValue("parent"));
                        if (descendant == null || descendant.getLabel() == null) {
                            break;
                        }
                    }
                    return SequenceExtent.makeSequenceExtent(path);
                },
                SequenceType.ANY_SEQUENCE
        ).withDescription("fn:label()?path");
    }

    @Override
    public MapItem getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return "¶" + getBaseItem().toString();
    }


}
