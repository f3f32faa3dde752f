// Stand-in for the engine class EmptyAttributeMap: only what this project calls.
package net.sf.saxon.om;

import java.util.Collections;
import java.util.Iterator;

public class EmptyAttributeMap implements AttributeMap {

    public static final EmptyAttributeMap INSTANCE = new EmptyAttributeMap();

    @Override
    public Iterator<AttributeInfo> iterator() {
        return Collections.emptyIterator();
    }
}
