// Stand-in for the engine class AttributeMap: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

public interface AttributeMap extends Iterable<AttributeInfo> {

    default AttributeMap put(AttributeInfo att) {
        List<AttributeInfo> list = new ArrayList<>();
        forEach(list::add);
        list.add(att);
        return list::iterator;
    }
}
