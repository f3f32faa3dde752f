// Stand-in for the engine class InvalidityHandlerWrappingErrorListener: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class InvalidityHandlerWrappingErrorListener implements InvalidityHandler {

    private final ErrorListener listener;

    public InvalidityHandlerWrappingErrorListener(ErrorListener listener) {
        this.listener = listener;
    }

    public ErrorListener getErrorListener() {
        return listener;
    }

    @Override
    public void startReporting(String systemId) {
    }

    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        try {
            // Only the failure's message reaches the listener in this stub. The engine passes an
            // exception made from the validation failure, which keeps its location.
            listener.error(new TransformerException(failure.getMessage()));
        } catch (TransformerException e) {
            throw new XPathException(e);
        }
    }

    @Override
    public Sequence endReporting() {
        return null;
    }
}
