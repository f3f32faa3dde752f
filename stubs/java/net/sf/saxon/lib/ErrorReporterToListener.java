// Stand-in for the engine class ErrorReporterToListener: only what this project calls.
package net.sf.saxon.lib;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.s9api.XmlProcessingError;

public class ErrorReporterToListener implements ErrorReporter {

    private final ErrorListener listener;

    public ErrorReporterToListener(ErrorListener listener) {
        this.listener = listener;
    }

    public ErrorListener getErrorListener() {
        return listener;
    }

    @Override
    public void report(XmlProcessingError error) {
        // Only the message is passed on in this stub. The engine gives the listener an exception
        // that also keeps the error's code and location.
        TransformerException e = new TransformerException(error.getMessage());
        try {
            if (error.isWarning()) {
                listener.warning(e);
            } else {
                listener.error(e);
            }
        } catch (TransformerException ignored) {
            // the listener has seen the error
        }
    }
}
