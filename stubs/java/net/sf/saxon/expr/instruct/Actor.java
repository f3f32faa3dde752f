// Stand-in for the engine class Actor: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.SymbolicName;

/**
 * Has no setters, so body, system id and symbolic name stay null and the line number stays -1.
 */
public abstract class Actor implements Location {

    private Expression body;
    private String systemId;
    private int lineNumber = -1;

    public Expression getBody() {
        return body;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }

    @Override
    public Location saveLocation() {
        return this;
    }

    public SymbolicName getSymbolicName() {
        return null;
    }

    public boolean isExportable() {
        return true;
    }
}
