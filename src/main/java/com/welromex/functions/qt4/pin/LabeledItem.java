package com.welromex.functions.qt4.pin;

import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;

/**
 * Interface for labeled items: items to which a label (a map) has been attached.
 */

public interface LabeledItem extends Item {

    /**
     * Narrows the label type to a map.
     */
    @Override
    MapItem getLabel();

    /**
     * Get the object to which the label is attached
     * @return the underlying object
     */

    Item getSubject();

}
