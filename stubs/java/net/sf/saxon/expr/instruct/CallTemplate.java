// Stand-in for the engine class CallTemplate: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;

/**
 * Holds the target and both with-param arrays exactly as passed, with no checks.
 */
public class CallTemplate extends Expression {

    private final Component target;
    private final WithParam[] actualParams;
    private final WithParam[] tunnelParams;

    public CallTemplate(Component target, WithParam[] actualParams, WithParam[] tunnelParams) {
        this.target = target;
        this.actualParams = actualParams;
        this.tunnelParams = tunnelParams;
    }

    public Component getTarget() {
        return target;
    }

    public WithParam[] getActualParams() {
        return actualParams;
    }

    public WithParam[] getTunnelParams() {
        return tunnelParams;
    }
}
