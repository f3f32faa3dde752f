// Stand-in for the engine class QNameCoercionPlan: only what this project calls.
package net.sf.saxon.type.coercion;

public class QNameCoercionPlan extends CoercionPlan {

    private static final QNameCoercionPlan INSTANCE = new QNameCoercionPlan();

    public static QNameCoercionPlan getInstance() {
        return INSTANCE;
    }
}
