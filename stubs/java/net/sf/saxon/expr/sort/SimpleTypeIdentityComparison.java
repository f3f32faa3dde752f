// Stand-in for the engine class SimpleTypeIdentityComparison: only what this project calls.
package net.sf.saxon.expr.sort;

import net.sf.saxon.om.AtomicSequence;

public class SimpleTypeIdentityComparison extends SimpleTypeComparison {

    private static final SimpleTypeIdentityComparison INSTANCE = new SimpleTypeIdentityComparison();

    public static SimpleTypeIdentityComparison getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean equal(AtomicSequence a, AtomicSequence b) {
        if (!super.equal(a, b)) {
            return false;
        }
        for (int i = 0; i < a.getLength(); i++) {
            if (a.itemAt(i).getPrimitiveType() != b.itemAt(i).getPrimitiveType()) {
                return false;
            }
        }
        return true;
    }
}
