package com.welromex.ee.schema;

/**
 * The symbol spaces of named schema components. Components of different kinds may share a name,
 * so a reference to a component identifies its symbol space as well as its name.
 */

public final class SymbolSpace {

    static final int ELEMENT = 801;
    static final int ATTRIBUTE = 802;
    static final int TYPE = 803;
    static final int GROUP = 804;
    static final int ATTRIBUTE_GROUP = 805;
    static final int NOTATION = 806;
    static final int IDENTITY_CONSTRAINT = 807;

    private SymbolSpace() {
    }

    /**
     * Get the name of a symbol space, for use in messages
     *
     * @param symbolSpace the symbol space
     * @return a description of the kind of component in that symbol space
     */

    public static String getSymbolSpaceName(int symbolSpace) {
        switch (symbolSpace) {
            case ELEMENT:
                return "element";
            case ATTRIBUTE:
                return "attribute";
            case TYPE:
                return "type";
            case GROUP:
                return "group";
            case ATTRIBUTE_GROUP:
                return "attribute group";
            case NOTATION:
                return "notation";
            case IDENTITY_CONSTRAINT:
                return "identity constraint";
            default:
                return "component";
        }
    }
}
