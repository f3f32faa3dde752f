// Stand-in for the engine class AtomicMetadata: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.ma.map.MapItem;

public interface AtomicMetadata {

    AtomicType getType();

    MapItem getLabel();
}
