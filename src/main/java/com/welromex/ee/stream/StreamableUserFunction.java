package com.welromex.ee.stream;

import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.trans.XPathException;

/**
 * A user-defined function declared streamable: its body is inverted, so that a call can be
 * evaluated while its first argument streams past.
 */
public class StreamableUserFunction extends UserFunction {

    private ComponentInversion inversion;

    /**
     * Make the inversion of the body, unless it exists. The streamability of a function declared
     * streamable is checked when it is compiled.
     *
     * @throws XPathException if inversion is not possible
     */
    public void makeInversion() throws XPathException {
        if (inversion == null) {
            ComponentInversion inv = new ComponentInversion(getBody());
            inv.setStackFrame(getStackFrameMap());
            inv.invert(true);
            inversion = inv;
        }
    }

    /**
     * Get the inversion of the body, making it if necessary
     *
     * @return the inversion
     * @throws XPathException if inversion is not possible
     */
    public ComponentInversion getInversion() throws XPathException {
        makeInversion();
        return inversion;
    }
}
