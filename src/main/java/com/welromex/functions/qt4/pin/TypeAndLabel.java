package com.welromex.functions.qt4.pin;

import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.type.AtomicMetadata;
import net.sf.saxon.type.AtomicType;

/**
 * A class that holds an AtomicType, together with a label (a map), the combination being used
 * as metadata on an atomic value.
 */

public class TypeAndLabel implements AtomicMetadata {

    /**
     * An atomic value carries one metadata object, so its original type and the label are kept
     * together here.
     */
    private final AtomicType type;
    private final MapItem label;

    public TypeAndLabel(AtomicType type, MapItem label) {
        this.type = type;
        this.label = label;
    }

    @Override
    public AtomicType getType() {
        return type;
    }

    @Override
    public MapItem getLabel() {
        return label;
    }
}
