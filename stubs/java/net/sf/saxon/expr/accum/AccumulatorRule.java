// Stand-in for the engine class AccumulatorRule: only what this project calls.
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.trans.rules.RuleTarget;

public class AccumulatorRule implements RuleTarget {

    private final Expression newValueExpression;
    private final SlotManager stackFrameMap;
    private final boolean postDescent;
    private final boolean capturing;

    public AccumulatorRule(Expression newValueExpression, SlotManager stackFrameMap, boolean postDescent, boolean capturing) {
        this.newValueExpression = newValueExpression;
        this.stackFrameMap = stackFrameMap;
        this.postDescent = postDescent;
        this.capturing = capturing;
    }

    public Expression getNewValueExpression() {
        return newValueExpression;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public boolean isPostDescent() {
        return postDescent;
    }

    public boolean isCapturing() {
        return capturing;
    }
}
