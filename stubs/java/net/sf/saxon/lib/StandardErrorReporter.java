// Stand-in for the engine class StandardErrorReporter: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.s9api.Location;
import net.sf.saxon.s9api.XmlProcessingError;

public class StandardErrorReporter implements ErrorReporter {

    private boolean outputErrorCodes = true;

    public void setOutputErrorCodes(boolean include) {
        outputErrorCodes = include;
    }

    /**
     * The outputErrorCodes flag is stored but never read here, whereas Saxon's reporter uses it to
     * decide whether error codes appear in the message.
     */
    @Override
    public void report(XmlProcessingError error) {
        Location loc = error.getLocation();
        String where = loc == null || loc.getLineNumber() < 0 ? "" : " (line " + loc.getLineNumber() + " of " + loc.getSystemId() + ")";
        System.err.println((error.isWarning() ? "Warning: " : "Error: ") + error.getMessage() + where);
    }
}
