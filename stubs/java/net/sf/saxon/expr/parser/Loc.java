// Stand-in for the engine class Loc: only what this project calls.
package net.sf.saxon.expr.parser;

import net.sf.saxon.s9api.Location;

public class Loc implements Location {

    public static final Loc NONE = new Loc(null, -1, -1);

    private final String systemId;
    private final int lineNumber;
    private final int columnNumber;

    public Loc(String systemId, int lineNumber, int columnNumber) {
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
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
        return columnNumber;
    }

    @Override
    public Location saveLocation() {
        return this;
    }
}
