// Stand-in for the engine class Untyped: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.z.IntHashSet;

public final class Untyped implements ComplexType {

    public static final Untyped INSTANCE = new Untyped();

    private Untyped() {
    }

    @Override
    public int getFingerprint() {
        return StandardNames.XS_UNTYPED;
    }

    @Override
    public String getDisplayName() {
        return "xs:untyped";
    }

    @Override
    public boolean isAbstract() {
        return false;
    }

    @Override
    public boolean isSimpleContent() {
        return false;
    }

    @Override
    public SimpleType getSimpleContentType() {
        return null;
    }

    @Override
    public boolean isMixedContent() {
        return true;
    }

    @Override
    public boolean isEmptiable() {
        return true;
    }

    @Override
    public void gatherAllPermittedDescendants(Schema schema, IntHashSet descendants) {
        descendants.add(-1);
    }

    @Override
    public int getDescendantElementCardinality(Schema schema, int elementFingerprint) {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }
}
