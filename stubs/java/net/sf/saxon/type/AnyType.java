// Stand-in for the engine class AnyType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.z.IntHashSet;

public final class AnyType implements ComplexType {
    public static final AnyType INSTANCE = new AnyType();

    private AnyType() {
    }

    public static AnyType getInstance() {
        return INSTANCE;
    }

    @Override
    public int getFingerprint() {
        return StandardNames.XS_ANY_TYPE;
    }

    @Override
    public String getDisplayName() {
        return "xs:anyType";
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
