// Stand-in for the engine class DerivedAtomicCoercionPlan: only what this project calls.
package net.sf.saxon.type.coercion;

public class DerivedAtomicCoercionPlan extends CoercionPlan {

    private static final DerivedAtomicCoercionPlan INSTANCE = new DerivedAtomicCoercionPlan();

    public static DerivedAtomicCoercionPlan getInstance() {
        return INSTANCE;
    }
}
