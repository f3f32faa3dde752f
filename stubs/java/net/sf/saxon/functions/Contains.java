// Stand-in for the engine class Contains: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.BooleanValue;

public class Contains extends SystemFunction {

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) {
        Item s0 = arguments[0].head();
        Item s1 = arguments[1].head();
        return BooleanValue.get((s0 == null ? "" : s0.getStringValue()).contains(s1 == null ? "" : s1.getStringValue()));
    }
}
