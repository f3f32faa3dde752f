// Stand-in for the engine class SystemFunction: only what this project calls.
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

public abstract class SystemFunction {

    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public String getStreamerName() {
        return null;
    }

    public IntegerValue[] getIntegerBounds() {
        return null;
    }

    public static Sequence dynamicCall(Function f, XPathContext context, Sequence[] args) throws XPathException {
        return f.call(context, args);
    }
}
