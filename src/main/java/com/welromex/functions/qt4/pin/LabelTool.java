package com.welromex.functions.qt4.pin;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.Shape;
import net.sf.saxon.ma.map.ShapedMap;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.str.Twine8;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;

/**
 * LabelTool provides various utilities for operating on the labels (metadata) attached to items.
 */
public class LabelTool {
    /**
     * Define well-known keys for maps used as labels
     */

    public static final Twine8 PARENT_KEY = new Twine8("parent");
    /**
     * NAVIGATION_LABEL_SHAPE lists these keys in slot order. LabeledMapItem.adaptValue fills slots
     * 3 and 4 (ancestors and path) by index, so the order must not change.
     */
    public static final Twine8 KEY_KEY = new Twine8("key");
    public static final Twine8 POSITION_KEY = new Twine8("position");
    public static final Twine8 ANCESTORS_KEY = new Twine8("ancestors");
    public static final Twine8 PATH_KEY = new Twine8("path");
    public static final Twine8 PINNED_KEY = new Twine8("pinned");

    /**
     * Shape for an individual label on an item reached by navigation from a labeled map or array
     */
    public static final Shape NAVIGATION_LABEL_SHAPE = new Shape(
            PARENT_KEY, KEY_KEY, POSITION_KEY, ANCESTORS_KEY, PATH_KEY
    );

    /**
     * Shape for the label for a pinned item
     */
    public static final Shape PIN_LABEL_SHAPE = new Shape(
            PINNED_KEY
    );

    /**
     * Label for a pinned item
     */
    public static final ShapedMap PIN_LABEL = new ShapedMap(
            PIN_LABEL_SHAPE, BooleanValue.TRUE
    );

    private LabelTool() {
        // no instances
    }

    /**
     * Method to add a label to an item.
     * There is a special case for map and array items, because it's not possible to have
     * two layers of label on the same item. In this case the existing label is
     * replaced.
     * @param item the item to be labeled
     * @param label the label: a map item
     */

    public static Item addLabel(Item item, MapItem label) {
        // Atomic values keep the label in their metadata next to their type. Functions, maps and
        // arrays get a wrapper instead.
        switch (item.getGenre()) {
            case ATOMIC:
                return ((AtomicValue)item).withMetadata(
                        new TypeAndLabel(((AtomicValue) item).getItemType(), label));
            case FUNCTION:
                return new LabeledFunctionItem((FunctionItem) item, label);
            case MAP:
                // The old wrapper is unwrapped first, so relabeling replaces the label instead of
                // stacking a second wrapper.
                if (item instanceof LabeledMapItem) {
                    item = ((LabeledMapItem)item).getSubject();
                }
                return new LabeledMapItem((MapItem) item, label);
            case ARRAY:
                if (item instanceof LabeledArrayItem) {
                    item = ((LabeledArrayItem)item).getSubject();
                }
                return new LabeledArrayItem((ArrayItem) item, label);
            case XNODE:
                // labels on nodes are not supported
                throw new UnsupportedOperationException();
            default:
                throw new UncheckedXPathException("Not-yet-implemented labeling operation", "ZZZZ9999");
        }
    }

    /**
     * Removal is relabeling with null. The result can still be a wrapper whose getLabel returns
     * null, and nodes still throw.
     */
    public static Item removeLabel(Item item) {
        return addLabel(item, null);
    }

}
