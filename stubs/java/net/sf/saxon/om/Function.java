// Stand-in for the engine class Function: only what this project calls.
package net.sf.saxon.om;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

public interface Function extends Item {

    Sequence call(XPathContext context, Sequence[] args) throws XPathException;

    @Override
    default Genre getGenre() {
        return Genre.FUNCTION;
    }
}
