// Stand-in for the engine class PlainType: only what this project calls.
package net.sf.saxon.type;

import java.util.List;

import net.sf.saxon.om.Genre;
import net.sf.saxon.type.coercion.CoercionPlan;

public interface PlainType extends ItemType {

    @Override
    default Genre getGenre() {
        return Genre.ATOMIC;
    }

    @Override
    default boolean isPlainType() {
        return true;
    }

    int getPrimitiveType();

    List<? extends PlainType> getPlainMemberTypes() throws MissingComponentException;

    CoercionPlan getCoercionPlan(int version);

    default boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    default String toExportString() {
        return toString();
    }
}
