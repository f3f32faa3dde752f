// Stand-in for the engine class NamePool: only what this project calls.
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NamePool {

    private static final int USER_NAMES = 1024;

    private final List<StructuredQName> names = new ArrayList<>();
    private final Map<String, Integer> fingerprints = new HashMap<>();

    public synchronized int allocateFingerprint(NamespaceUri uri, String local) {
        int standard = StandardNames.getFingerprint(uri, local);
        if (standard != -1) {
            return standard;
        }
        return fingerprints.computeIfAbsent("{" + uri + "}" + local, k -> {
            names.add(new StructuredQName("", uri, local));
            return USER_NAMES + names.size() - 1;
        });
    }

    public synchronized StructuredQName getStructuredQName(int fingerprint) {
        return fingerprint < USER_NAMES ? StandardNames.getStructuredQName(fingerprint) : names.get(fingerprint - USER_NAMES);
    }

    public String getLocalName(int fingerprint) {
        return getStructuredQName(fingerprint).getLocalPart();
    }

    public NamespaceUri getURI(int fingerprint) {
        return getStructuredQName(fingerprint).getNamespaceUri();
    }

    public String getDisplayName(int fingerprint) {
        return getStructuredQName(fingerprint).getDisplayName();
    }

    /**
     * This stub always gives null; the engine's pool can return a prefix recorded for the URI, and
     * gives xml for the XML namespace.
     */
    public String suggestPrefixForURI(NamespaceUri uri) {
        return null;
    }

    public synchronized int getFingerprint(NamespaceUri uri, String local) {
        int standard = StandardNames.getFingerprint(uri, local);
        if (standard != -1) {
            return standard;
        }
        Integer fingerprint = fingerprints.get("{" + uri + "}" + local);
        return fingerprint == null ? -1 : fingerprint;
    }

    public int allocateClarkName(String clarkName) {
        StructuredQName name = StructuredQName.fromClarkName(clarkName);
        return allocateFingerprint(name.getNamespaceUri(), name.getLocalPart());
    }

    public String getEQName(int fingerprint) {
        return getStructuredQName(fingerprint).getEQName();
    }

    public String getClarkName(int fingerprint) {
        return getStructuredQName(fingerprint).getClarkName();
    }
}
