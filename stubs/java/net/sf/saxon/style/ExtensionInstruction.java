// Stand-in for the engine class ExtensionInstruction: only what this project calls.
package net.sf.saxon.style;

public abstract class ExtensionInstruction extends StyleElement {

    @Override
    public boolean isInstruction() {
        return true;
    }
}
