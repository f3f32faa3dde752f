// Stand-in for the engine class CallableDelegate: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class CallableDelegate implements Callable {

    public interface Lambda extends Callable {
    }

    private final Lambda lambda;

    public CallableDelegate(Lambda lambda) {
        this.lambda = lambda;
    }

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        return lambda.call(context, arguments);
    }
}
