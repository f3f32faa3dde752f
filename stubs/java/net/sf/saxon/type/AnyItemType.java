// Stand-in for the engine class AnyItemType: only what this project calls.
package net.sf.saxon.type;

public class AnyItemType implements ItemType {

    public static final AnyItemType INSTANCE = new AnyItemType();

    public static AnyItemType getInstance() {
        return INSTANCE;
    }
}
