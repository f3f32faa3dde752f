package com.welromex.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;

/**
 * A mode of the professional edition: template rules are held in rule chains by node kind and name and
 * searched in order of rank. The enterprise edition's mode adds precondition-based rule search and
 * streaming on top of it.
 */
public class ModePE extends SimpleMode {

    /**
     * Create a mode
     *
     * @param modeName the name of the mode, or the special name for the unnamed mode
     */
    public ModePE(StructuredQName modeName) {
        super(modeName);
    }
}
