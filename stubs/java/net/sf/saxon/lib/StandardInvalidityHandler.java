// Stand-in for the engine class StandardInvalidityHandler: only what this project calls.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

public class StandardInvalidityHandler implements InvalidityHandler {

    private final Configuration config;

    public StandardInvalidityHandler(Configuration config) {
        this.config = config;
    }

    @Override
    public void startReporting(String systemId) throws XPathException {
    }

    @Override
    public void reportInvalidity(Invalidity failure) throws XPathException {
        config.getLogger().info("Validation error: " + failure.getMessage());
    }

    @Override
    public Sequence endReporting() throws XPathException {
        return null;
    }
}
