// Stand-in for the engine class ArrayItemType: only what this project calls.
package net.sf.saxon.ma.arrays;

import net.sf.saxon.type.ItemType;

public class ArrayItemType implements ItemType {

    public static final ArrayItemType ANY_ARRAY_TYPE = new ArrayItemType();
}
