// Stand-in for the engine class SpecificQNameTest: only what this project calls.
package net.sf.saxon.pattern.qname;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;

public class SpecificQNameTest implements QNameTest {
    private final StructuredQName name;
    private final int fingerprint;

    public SpecificQNameTest(StructuredQName name, NamePool pool, int fingerprint) {
        this.name = name;
        this.fingerprint = fingerprint;
    }

    public SpecificQNameTest(StructuredQName name, NamePool pool) {
        this(name, pool, pool.allocateFingerprint(name.getNamespaceUri(), name.getLocalPart()));
    }
}
