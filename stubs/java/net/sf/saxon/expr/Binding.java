// Stand-in for the engine class Binding: only what this project calls.
package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;

public interface Binding {

    StructuredQName getVariableQName();

    int getLocalSlotNumber();
}
