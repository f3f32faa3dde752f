// Stand-in for the engine class NamedXNodePredicate: only what this project calls.
package net.sf.saxon.pattern.nodetest;

import net.sf.saxon.om.StructuredQName;

public interface NamedXNodePredicate extends NodePredicate {

    int getNodeKind();

    int getRequiredFingerprint();

    boolean isFingerprintSufficient();

    default StructuredQName getMatchingNodeName() {
        return null;
    }
}
