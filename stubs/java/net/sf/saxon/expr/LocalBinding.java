// Stand-in for the engine class LocalBinding: only what this project calls.
package net.sf.saxon.expr;

public interface LocalBinding extends Binding {

    int getLocalSlotNumber();
}
