// Stand-in for the engine class SimpleLazyFunction: only what this project calls.
package net.sf.saxon.functions;

import java.util.function.Supplier;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.value.SequenceType;

public class SimpleLazyFunction extends AbstractFunction {

    private final Supplier<GroundedValue> supplier;
    private final SequenceType resultType;
    private String description;

    public SimpleLazyFunction(Supplier<GroundedValue> supplier, SequenceType resultType) {
        this.supplier = supplier;
        this.resultType = resultType;
    }

    public SimpleLazyFunction withDescription(String description) {
        this.description = description;
        return this;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        return supplier.get();
    }

    @Override
    public FunctionItemType getFunctionItemType() {
        return null;
    }

    @Override
    public int getArity() {
        return 0;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
