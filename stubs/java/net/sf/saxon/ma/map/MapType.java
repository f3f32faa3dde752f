// Stand-in for the engine class MapType: only what this project calls.
package net.sf.saxon.ma.map;

import net.sf.saxon.type.ItemType;

public class MapType implements ItemType {

    public static final MapType ANY_MAP_TYPE = new MapType();
}
