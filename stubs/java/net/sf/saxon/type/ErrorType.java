// Stand-in for the engine class ErrorType: only what this project calls.
package net.sf.saxon.type;

import net.sf.saxon.om.StandardNames;

import net.sf.saxon.om.NamespaceUri;

import net.sf.saxon.om.Item;

public final class ErrorType implements ItemType, SchemaType {

    private static final ErrorType INSTANCE = new ErrorType();

    public static ErrorType getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isAtomicType() {
        return false;
    }

    @Override
    public UType getUType() {
        return UType.VOID;
    }

    @Override
    public boolean matches(Item item) {
        return false;
    }

    @Override
    public int getFingerprint() {
        return StandardNames.getFingerprint(NamespaceUri.SCHEMA, "error");
    }

    @Override
    public String getDisplayName() {
        return "xs:error";
    }
}
