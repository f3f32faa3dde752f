// Stand-in for the engine class ErrorExpression: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;

public class ErrorExpression extends Expression {

    private final XmlProcessingException exception;

    public ErrorExpression(XmlProcessingException exception) {
        this.exception = exception;
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw exception.getXPathException();
    }
}
