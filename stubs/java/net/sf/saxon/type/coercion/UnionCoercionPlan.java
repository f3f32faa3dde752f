// Stand-in for the engine class UnionCoercionPlan: only what this project calls.
package net.sf.saxon.type.coercion;

public class UnionCoercionPlan extends CoercionPlan {

    public static final UnionCoercionPlan INSTANCE31 = new UnionCoercionPlan();
    public static final UnionCoercionPlan INSTANCE40 = new UnionCoercionPlan();

    private UnionCoercionPlan() {
    }
}
