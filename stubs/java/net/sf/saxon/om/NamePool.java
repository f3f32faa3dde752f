// Stand-in for the engine class NamePool: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamePool {

    private final List<StructuredQName> names = new ArrayList<>();
    private final Map<String, Integer> fingerprints = new HashMap<>();

    public synchronized int allocateFingerprint(NamespaceUri uri, String local) {
        return fingerprints.computeIfAbsent("{" + uri + "}" + local, k -> {
            names.add(new StructuredQName("", uri, local));
            return names.size() - 1;
        });
    }

    public synchronized StructuredQName getStructuredQName(int fingerprint) {
        return names.get(fingerprint);
    }

    public String getLocalName(int fingerprint) {
        return getStructuredQName(fingerprint).getLocalPart();
    }

    public NamespaceUri getURI(int fingerprint) {
        return getStructuredQName(fingerprint).getNamespaceUri();
    }
}
