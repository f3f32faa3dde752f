package com.welromex.ee.validate;

import com.welromex.ee.schema.KeyRef;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;

/**
 * A RefSelectorWatch checks an xs:keyref constraint within the element that declares it. The
 * key-sequences of its targets are collected; the watches of the key or unique constraint that the
 * keyref refers to supply the key-sequences they find. When the declaring element ends, every
 * keyref value must match one of those keys.
 */

public class RefSelectorWatch extends KeySelectorWatch {

    private final Map<List<String>, Location> references = new LinkedHashMap<>();
    private final Set<List<String>> referencedKeys = new HashSet<>();

    public RefSelectorWatch(ConstraintChecker checker, KeyRef keyRef) {
        super(checker, keyRef);
    }

    /**
     * Receive a key-sequence of the referenced key or unique constraint
     *
     * @param keySequence the key-sequence
     */

    public void addReferencedKey(List<String> keySequence) {
        referencedKeys.add(keySequence);
    }

    /**
     * Keyref values need not be distinct: each is remembered for checking at the end
     */

    @Override
    protected void addKeySequence(List<String> keySequence, Location location) {
        references.putIfAbsent(keySequence, location);
    }

    @Override
    public void close() throws XPathException {
        super.close();
        for (Map.Entry<List<String>, Location> ref : references.entrySet()) {
            if (!referencedKeys.contains(ref.getKey())) {
                reportError("There is no key matching the keyref value " + Err.wrap(String.join(", ", ref.getKey())) +
                                    " of constraint " + Err.wrap(getIdentityConstraint().getName()), "4.3", ref.getValue());
            }
        }
        references.clear();
    }
}
