// Stand-in for the engine class Accumulator: only what this project calls.
package net.sf.saxon.expr.accum;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import java.util.Map;

public class Accumulator {

    /**
     * No setters exist for these fields, so name, initial value, slot manager and rule sets stay
     * null and tracing stays false.
     */
    private StructuredQName accumulatorName;
    private Component declaringComponent;
    private Expression initialValueExpression;
    private SlotManager slotManagerForInitialValueExpression;
    private SimpleMode preDescentRules;
    private SimpleMode postDescentRules;
    private boolean tracing;

    public StructuredQName getAccumulatorName() {
        return accumulatorName;
    }

    public Component getDeclaringComponent() {
        return declaringComponent;
    }

    public Expression getInitialValueExpression() {
        return initialValueExpression;
    }

    public SlotManager getSlotManagerForInitialValueExpression() {
        return slotManagerForInitialValueExpression;
    }

    public SimpleMode getPreDescentRules() {
        return preDescentRules;
    }

    public SimpleMode getPostDescentRules() {
        return postDescentRules;
    }

    public boolean isTracing() {
        return tracing;
    }

    private boolean declaredStreamable;

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }

    /**
     * Writes only an element with the name attribute; Saxon exports the full accumulator,
     * including its initial value and rules.
     */
    public void export(ExpressionPresenter out, Map<Component, Integer> componentIdMap) throws XPathException {
        out.startElement("accumulator");
        out.emitAttribute("name", accumulatorName);
        out.endElement();
    }
}
