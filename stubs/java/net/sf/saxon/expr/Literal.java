// Stand-in for the engine class Literal: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.EmptySequence;

public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    /**
     * Always wraps the value in a plain Literal without reducing it; Saxon's factory reduces the
     * value and can return a subclass such as StringLiteral.
     */
    public static Literal makeLiteral(GroundedValue value) {
        return new Literal(value);
    }

    public GroundedValue getGroundedValue() {
        return value;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) {
        return value.iterate();
    }

    public static Literal makeEmptySequence() {
        return new Literal(EmptySequence.getInstance());
    }
}
