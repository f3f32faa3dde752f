// Stand-in for the engine class ErrorReporter: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.s9api.XmlProcessingError;

public interface ErrorReporter {

    void report(XmlProcessingError error);
}
