// Stand-in for the engine class AttributeMap: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.List;

public interface AttributeMap extends Iterable<AttributeInfo> {

    default AttributeMap put(AttributeInfo att) {
        List<AttributeInfo> list = new ArrayList<>();
        for (AttributeInfo a : this) {
            if (!sameName(a.getNodeName(), att.getNodeName())) {
                list.add(a);
            }
        }
        list.add(att);
        return list::iterator;
    }

    private static boolean sameName(NodeName a, NodeName b) {
        return a.getLocalPart().equals(b.getLocalPart()) && a.getNamespaceUri().equals(b.getNamespaceUri());
    }

    default int size() {
        int n = 0;
        for (AttributeInfo ignored : this) {
            n++;
        }
        return n;
    }

    default AttributeInfo get(NodeName name) {
        for (AttributeInfo a : this) {
            if (sameName(a.getNodeName(), name)) {
                return a;
            }
        }
        return null;
    }

    default String getValue(NamespaceUri uri, String local) {
        for (AttributeInfo a : this) {
            if (a.getNodeName().getLocalPart().equals(local) && a.getNodeName().getNamespaceUri().equals(uri)) {
                return a.getValue();
            }
        }
        return null;
    }

    default String getValue(String local) {
        return getValue(NamespaceUri.NULL, local);
    }
}
