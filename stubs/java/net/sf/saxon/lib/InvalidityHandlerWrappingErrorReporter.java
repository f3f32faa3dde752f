// Stand-in for the engine class InvalidityHandlerWrappingErrorReporter: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.ValidationFailure;

public class InvalidityHandlerWrappingErrorReporter implements InvalidityHandler {
    private final ErrorReporter reporter;

    public InvalidityHandlerWrappingErrorReporter(ErrorReporter reporter) {
        this.reporter = reporter;
    }

    public ErrorReporter getErrorReporter() {
        return reporter;
    }

    @Override
    public void startReporting(String systemId) {
    }

    @Override
    public void reportInvalidity(Invalidity failure) {
        reporter.report(new XmlProcessingException(((ValidationFailure) failure).makeException()));
    }

    @Override
    public Sequence endReporting() {
        return null;
    }
}
