// Stand-in for the engine class Empty: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.BooleanValue;

public class Empty extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        return BooleanValue.get(arguments[0].head() == null);
    }
}
