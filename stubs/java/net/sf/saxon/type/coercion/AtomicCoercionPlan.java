// Stand-in for the engine class AtomicCoercionPlan: only what this project calls.
package net.sf.saxon.type.coercion;

public class AtomicCoercionPlan extends CoercionPlan {

    private static final AtomicCoercionPlan INSTANCE = new AtomicCoercionPlan();

    public static AtomicCoercionPlan getInstance() {
        return INSTANCE;
    }
}
