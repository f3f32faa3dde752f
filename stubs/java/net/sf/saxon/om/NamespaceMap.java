// Stand-in for the engine class NamespaceMap: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NamespaceMap implements NamespaceResolver, Iterable<NamespaceBinding> {

    private static final NamespaceMap EMPTY = new NamespaceMap(new TreeMap<>());

    private final TreeMap<String, NamespaceUri> bindings;

    private NamespaceMap(TreeMap<String, NamespaceUri> bindings) {
        this.bindings = bindings;
    }

    public static NamespaceMap emptyMap() {
        return EMPTY;
    }

    public NamespaceMap put(String prefix, NamespaceUri uri) {
        TreeMap<String, NamespaceUri> copy = new TreeMap<>(bindings);
        copy.put(prefix, uri);
        return new NamespaceMap(copy);
    }

    public NamespaceMap remove(String prefix) {
        TreeMap<String, NamespaceUri> copy = new TreeMap<>(bindings);
        copy.remove(prefix);
        return new NamespaceMap(copy);
    }

    public NamespaceUri getNamespaceUri(String prefix) {
        return bindings.get(prefix);
    }

    @Override
    public Iterator<NamespaceBinding> iterator() {
        List<NamespaceBinding> list = new ArrayList<>();
        for (Map.Entry<String, NamespaceUri> e : bindings.entrySet()) {
            list.add(new NamespaceBinding(e.getKey(), e.getValue()));
        }
        return list.iterator();
    }

    public static NamespaceMap of(String prefix, NamespaceUri uri) {
        return EMPTY.put(prefix, uri);
    }

    /**
     * A lookup of xml finds nothing here unless that prefix was put in; the engine's map always
     * resolves xml to the XML namespace.
     */
    @Override
    public NamespaceUri getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.isEmpty() && !useDefault) {
            return NamespaceUri.NULL;
        }
        NamespaceUri uri = bindings.get(prefix);
        return uri == null && prefix.isEmpty() ? NamespaceUri.NULL : uri;
    }

    @Override
    public Iterator<String> iteratePrefixes() {
        return new ArrayList<>(bindings.keySet()).iterator();
    }

    public static NamespaceMap fromNamespaceResolver(NamespaceResolver resolver) {
        if (resolver instanceof NamespaceMap) {
            return (NamespaceMap) resolver;
        }
        NamespaceMap map = EMPTY;
        for (Iterator<String> prefixes = resolver.iteratePrefixes(); prefixes.hasNext(); ) {
            String prefix = prefixes.next();
            map = map.put(prefix, resolver.getURIForPrefix(prefix, true));
        }
        return map;
    }
}
