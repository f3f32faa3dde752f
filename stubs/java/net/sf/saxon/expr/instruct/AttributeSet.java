// Stand-in for the engine class AttributeSet: only what this project calls.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.om.StructuredQName;

public class AttributeSet extends Actor {

    private StructuredQName objectName;
    private boolean declaredStreamable;

    public StructuredQName getObjectName() {
        return objectName;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }
}
