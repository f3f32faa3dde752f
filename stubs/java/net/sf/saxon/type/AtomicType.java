// Stand-in for the engine class AtomicType: only what this project calls.
package net.sf.saxon.type;

public interface AtomicType extends SimpleType, ItemType {

    String getName();

    @Override
    default boolean isAtomicType() {
        return true;
    }
}
